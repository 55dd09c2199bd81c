/*
 * Runs the settings screen: each checkbox mirrors one flag held by a VibraFixContext. A click
 * copies every box into that context, stores it and redraws the screen, and a refresh broadcast
 * makes the screen reload the stored settings. The screen reads root access once at creation, and
 * without root the enable flag is kept off. While the activity exists, proximity readings drive
 * pocket mode, turning vibration on when something is close and handing control back to the
 * context otherwise.
 */
package com.lanravio.vibrafix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanravio.tools.SuperUserCommandRunner;
import com.lanravio.tools.VibrateHelper;

/**
 * Serves as both the click listener for every control and the proximity sensor listener, so
 * onClick and onSensorChanged tell their sources apart by reference or sensor type.
 */
public class VibraFix extends Activity implements View.OnClickListener, SensorEventListener {
	// ----------------------------------------------------------------------
	// Members
	// ----------------------------------------------------------------------
	private Button buttonTryVribate;

	private CheckBox checkBoxEnable;
	private CheckBox checkBoxVibrateOnTouch;
	private CheckBox checkBoxVibrateOnCalls;
	private CheckBox checkBoxVibrateOnSMS;
	private CheckBox checkBoxVibrateOnAlarm;
	private CheckBox checkBoxVibrateWhenSilent;
	private CheckBox checkBoxVibrateWhenVibrate;
	private CheckBox checkBoxVibrateWhenNormal;
	private CheckBox checkBoxAutoStart;
	private CheckBox checkBoxNotification;
	private CheckBox checkBoxVibrateOnPocket;

	private TableLayout layoutOptions;

	/**
	 * Set only in onCreate, so root granted or revoked later is not seen until the activity is
	 * created again.
	 */
	private boolean isRootEnable = false;

	/**
	 * Another component can change the stored settings, so this reloads them into the shared
	 * context before redrawing. It is registered in onCreate and unregistered in onDestroy, so it
	 * also runs while the activity is stopped.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			vibraFixContext.restoreSettings();
			refreshGUI();
		}
	};

	/**
	 * Holds the settings shared by the click, refresh and sensor paths; onStop and every click
	 * store it.
	 */
	private VibraFixContext vibraFixContext;

	// ----------------------------------------------------------------------
	// onCreate
	// ----------------------------------------------------------------------
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// retrieve objects
		buttonTryVribate = (Button) findViewById(R.id.buttonTryVribate);

		checkBoxEnable = (CheckBox) findViewById(R.id.checkBoxEnable);
		checkBoxVibrateOnPocket = (CheckBox) findViewById(R.id.checkBoxVibrateOnPocket);
		checkBoxAutoStart = (CheckBox) findViewById(R.id.checkBoxAutoStart);
		checkBoxNotification = (CheckBox) findViewById(R.id.checkBoxNotification);
		checkBoxVibrateOnCalls = (CheckBox) findViewById(R.id.checkBoxVibrateOnCalls);
		checkBoxVibrateOnSMS = (CheckBox) findViewById(R.id.checkBoxVibrateOnSMS);
		checkBoxVibrateOnAlarm = (CheckBox) findViewById(R.id.checkBoxVibrateOnAlarm);
		checkBoxVibrateOnTouch = (CheckBox) findViewById(R.id.checkBoxVibrateOnTouch);
		checkBoxVibrateWhenSilent = (CheckBox) findViewById(R.id.checkBoxVibrateWhenSilent);
		checkBoxVibrateWhenVibrate = (CheckBox) findViewById(R.id.checkBoxVibrateWhenVibrate);
		checkBoxVibrateWhenNormal = (CheckBox) findViewById(R.id.checkBoxVibrateWhenNormal);

		layoutOptions = (TableLayout) findViewById(R.id.tableLayoutOptions);

		// check root
		isRootEnable = SuperUserCommandRunner.isRootEnable();

		// register click listeners
		initListener();

		// register to broadcast notification
		final IntentFilter filter = new IntentFilter();
		// This is the only action the receiver listens for. VibraFixContext.refreshGUI sends it.
		filter.addAction(VibraFixContext.ACTION_REFRESH_GUI);
		// The receiver stays registered until onDestroy, not only while the screen is visible.
		registerReceiver(receiver, filter);

		// initialize sensor
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Readings arrive at normal delay until onDestroy unregisters the listener, so pocket mode
		// keeps working while the activity is stopped.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
		
		// create context
		vibraFixContext = new VibraFixContext(this);
		vibraFixContext.restoreSettings();
		refreshGUI();
	}

	// ----------------------------------------------------------------------
	// onStop
	// ----------------------------------------------------------------------
	@Override
	public final void onStop() {
		super.onStop();
		// Saves the context each time the screen leaves view, even though clicks already store it.
		vibraFixContext.storeSettings();
	}

	// ----------------------------------------------------------------------
	// onDestroy
	// ----------------------------------------------------------------------
	@Override
	public final void onDestroy() {
		super.onDestroy();
		sensorManager.unregisterListener(this);
		unregisterReceiver(receiver);
	}

	// ----------------------------------------------------------------------
	// onClick
	// ----------------------------------------------------------------------
	@Override
	public final void onClick(final View v) {
		// The test button only vibrates and leaves the settings alone. Every other registered view
		// is a checkbox and goes through the full copy, store and redraw path below.
		if (v == buttonTryVribate) {
			vibrate();
		} else {
			// Vibrate-on-touch locks the other options: checking it disables them, and unchecking
			// it enables them again. The enable box is not part of this.
			if (v == checkBoxVibrateOnTouch) {
				checkBoxVibrateOnCalls.setEnabled(!checkBoxVibrateOnTouch.isChecked());
				checkBoxVibrateOnSMS.setEnabled(!checkBoxVibrateOnTouch.isChecked());
				checkBoxVibrateOnAlarm.setEnabled(!checkBoxVibrateOnTouch.isChecked());
				checkBoxVibrateWhenSilent.setEnabled(!checkBoxVibrateOnTouch.isChecked());
				checkBoxVibrateWhenVibrate.setEnabled(!checkBoxVibrateOnTouch.isChecked());
				checkBoxVibrateWhenNormal.setEnabled(!checkBoxVibrateOnTouch.isChecked());
				checkBoxAutoStart.setEnabled(!checkBoxVibrateOnTouch.isChecked());
				checkBoxNotification.setEnabled(!checkBoxVibrateOnTouch.isChecked());
				checkBoxVibrateOnPocket.setEnabled(!checkBoxVibrateOnTouch.isChecked());
				
				// This runs on both check and uncheck, so clicking the touch box always clears the
				// notification option, and the copy below stores it as false.
				checkBoxNotification.setChecked(false);
			}

			// All eleven flags are copied, not only the one clicked, so the context always matches
			// what the screen shows.
			vibraFixContext.setIsVibrateOnTouch(checkBoxVibrateOnTouch.isChecked());
			vibraFixContext.setIsVibrateOnCalls(checkBoxVibrateOnCalls.isChecked());
			vibraFixContext.setIsVibrateOnSMS(checkBoxVibrateOnSMS.isChecked());
			vibraFixContext.setIsVibrateOnAlarm(checkBoxVibrateOnAlarm.isChecked());
			vibraFixContext.setIsVibrateWhenSilent(checkBoxVibrateWhenSilent.isChecked());
			vibraFixContext.setIsVibrateWhenVibrate(checkBoxVibrateWhenVibrate.isChecked());
			vibraFixContext.setIsVibrateWhenNormal(checkBoxVibrateWhenNormal.isChecked());
			vibraFixContext.setIsAutoStart(checkBoxAutoStart.isChecked());
			vibraFixContext.setIsNotification(checkBoxNotification.isChecked());
			vibraFixContext.setIsEnable(checkBoxEnable.isChecked());
			vibraFixContext.setIsVibrateOnPocket(checkBoxVibrateOnPocket.isChecked());

			vibraFixContext.storeSettings();
			// refreshGUI runs before switchVibrate, so when root is missing the enable flag has
			// already been forced to false by the time the switch happens.
			refreshGUI();

			// Only the enable and touch boxes trigger a switch at once. Other flags take effect on
			// the next switch, for example from a broadcast or a sensor event.
			if (v == checkBoxEnable || v == checkBoxVibrateOnTouch) {
				vibraFixContext.switchVibrate();
			}
		}
	}

	// ----------------------------------------------------------------------
	// refreshGUI
	// ----------------------------------------------------------------------
	private void refreshGUI() {
		// Runs first because it may force the enable flag to false, and the visibility check below
		// reads that flag.
		refreshCheckBoxes();

		// When disabled, the option table and the touch checkbox are hidden together. The enable
		// checkbox stays visible, so the user can turn the app back on.
		if (vibraFixContext.isEnable()) {
			layoutOptions.setVisibility(View.VISIBLE);
			checkBoxVibrateOnTouch.setVisibility(View.VISIBLE);
		} else {
			layoutOptions.setVisibility(View.GONE);
			checkBoxVibrateOnTouch.setVisibility(View.GONE);
		}
		refreshLabels();

		// refresh notification
		vibraFixContext.refreshStatusBarNotification();
	}

	// ----------------------------------------------------------------------
	// vibrate
	// ----------------------------------------------------------------------
	private void vibrate() {
		// The button is disabled during the call and enabled again when VibrateHelper.vibrate
		// returns.
		buttonTryVribate.setEnabled(false);
		VibrateHelper.vibrate(this, VibrateHelper.DEFAULT_VIBRATE_TIME);
		buttonTryVribate.setEnabled(true);
	}

	// ----------------------------------------------------------------------
	// refreshCheckBoxes
	// ----------------------------------------------------------------------
	private void refreshCheckBoxes() {
		// Without root, the enable box is unchecked and locked, and the context flag is cleared
		// too. The check at the end of this method then reads false rather than a stored true.
		if (!isRootEnable) {
			checkBoxEnable.setChecked(false);
			checkBoxEnable.setEnabled(false);
			vibraFixContext.setIsEnable(false);
		}

		checkBoxVibrateOnTouch.setChecked(vibraFixContext.isVibrateOnTouch());
		checkBoxVibrateOnCalls.setChecked(vibraFixContext.isVibrateOnCalls());
		checkBoxVibrateOnSMS.setChecked(vibraFixContext.isVibrateOnSMS());
		checkBoxVibrateOnAlarm.setChecked(vibraFixContext.isVibrateOnAlarm());
		checkBoxVibrateWhenSilent.setChecked(vibraFixContext.isVibrateWhenSilent());
		checkBoxVibrateWhenVibrate.setChecked(vibraFixContext.isVibrateWhenVibrate());
		checkBoxVibrateWhenNormal.setChecked(vibraFixContext.isVibrateWhenNormal());
		checkBoxAutoStart.setChecked(vibraFixContext.isAutoStart());
		checkBoxNotification.setChecked(vibraFixContext.isNotification());
		checkBoxEnable.setChecked(vibraFixContext.isEnable());
		checkBoxVibrateOnPocket.setChecked(vibraFixContext.isVibrateOnPocket());
	}

	// ----------------------------------------------------------------------
	// initListener
	// ----------------------------------------------------------------------
	private void initListener() {
		// Registers all eleven checkboxes and the test button. onClick relies on this set, because
		// it treats every source other than the button as a checkbox.
		buttonTryVribate.setOnClickListener(this);
		checkBoxVibrateOnCalls.setOnClickListener(this);
		checkBoxVibrateOnSMS.setOnClickListener(this);
		checkBoxVibrateOnAlarm.setOnClickListener(this);
		checkBoxAutoStart.setOnClickListener(this);
		checkBoxVibrateOnTouch.setOnClickListener(this);
		checkBoxEnable.setOnClickListener(this);
		checkBoxVibrateOnPocket.setOnClickListener(this);
		checkBoxNotification.setOnClickListener(this);
		checkBoxVibrateWhenSilent.setOnClickListener(this);
		checkBoxVibrateWhenVibrate.setOnClickListener(this);
		checkBoxVibrateWhenNormal.setOnClickListener(this);
	}

	// ----------------------------------------------------------------------
	// refreshLabels
	// ----------------------------------------------------------------------
	private void refreshLabels() {
		// Root, then app state, then vibration status. Each step reads its own view, so the order
		// does not change the result.
		refreshLabelRoot();
		refreshLabelEnable();
		refreshLabelVibrateStatus();
	}

	// ----------------------------------------------------------------------
	// refreshLabelRoot
	// ----------------------------------------------------------------------
	private void refreshLabelRoot() {
		final TextView rootLabel = (TextView) findViewById(R.id.labelRoot);

		if (isRootEnable) {
			// Colour and text both come from the root check made in onCreate, not from the
			// context.
			rootLabel.setTextColor(getResources().getColor(R.color.COLOR_OK));
			rootLabel.setText(getResources().getText(R.string.label_root_ok));
		} else {
			rootLabel.setTextColor(getResources().getColor(R.color.COLOR_KO));
			rootLabel.setText(getResources().getText(R.string.label_root_ko));
		}
	}

	// ----------------------------------------------------------------------
	// refreshLabelEnable
	// ----------------------------------------------------------------------
	private void refreshLabelEnable() {
		final TextView enableLabel = (TextView) findViewById(R.id.labelAppStatus);

		if (vibraFixContext.isEnable()) {
			enableLabel.setText(getResources().getText(R.string.label_vibrafix_enabled));
		} else {
			enableLabel.setText(getResources().getText(R.string.label_vibrafix_disabled));
		}
	}

	// ----------------------------------------------------------------------
	// refreshLabelVibrateStatus
	// ----------------------------------------------------------------------
	private void refreshLabelVibrateStatus() {
		// The status and the extra status are joined on two lines. String concatenation turns both
		// CharSequences into plain text, so any styling they carry is lost.
		CharSequence status;

		status = vibraFixContext.getVibrateStatus();
		status = status + "\n" + vibraFixContext.getVibrateStatusExtra();

		// set text
		final TextView vibrateLabel = (TextView) findViewById(R.id.labelVibrateStatus);
		vibrateLabel.setText(status);
	}

	// ----------------------------------------------------------------------
	// onAccuracyChanged
	// ----------------------------------------------------------------------
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	// ----------------------------------------------------------------------
	// managePocketMode
	// ----------------------------------------------------------------------
	private void managePocketMode(boolean mode) {
		// In a pocket, vibration is turned on, and out of it, switched back as the settings ask.
		// This runs on every sensor event, even when the state is unchanged.
		if (mode) {
			VibrateHelper.enableVibrate();
		} else {
			// Leaving the pocket hands control back to the context rather than disabling vibration
			// outright.
			vibraFixContext.switchVibrate();
		}
		
		// The pocket state is stored after vibration is changed, and the status label is then
		// redrawn. Other labels and checkboxes are left as they are.
		vibraFixContext.setDeviceDetectedInPocket(mode);
		refreshLabelVibrateStatus();
	}

	// ----------------------------------------------------------------------
	// onSensorChanged
	// ----------------------------------------------------------------------
	@Override
	public void onSensorChanged(SensorEvent event) {
		// a near proximity reading means the device is in a pocket
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && vibraFixContext.isVibrateOnPocket()) {
			// The proximity value is a distance, in centimetres under the Android sensor API. For
			// example, a reading of 0 counts as in the pocket, while 5 or more counts as out of
			// it. Sensors that report only near or far values fall on either side of this
			// threshold.
			if (event.values[0] < 5) {
				managePocketMode(true);
			} else {
				managePocketMode(false);
			}
		}
	}

	// ----------------------------------------------------------------------
	// Members
	// ----------------------------------------------------------------------
	private SensorManager sensorManager;
}
