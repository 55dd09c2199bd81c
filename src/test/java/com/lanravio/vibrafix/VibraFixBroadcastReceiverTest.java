/*
 * Sends system and app broadcasts to the application and checks how the receiver moves the
 * vibrator node between ENABLED and DISABLED and vibrates for messages. Each test first writes the
 * settings it needs through storedSettings and storeSettings. It then puts the node in a known
 * state with VibrateHelper, so the assertion shows only what the broadcast changed. Node state and
 * stored settings are read back through the helpers of VibraFixTest.
 */
package com.lanravio.vibrafix;

import static com.lanravio.vibrafix.VibraFixTest.DISABLED;
import static com.lanravio.vibrafix.VibraFixTest.ENABLED;
import static com.lanravio.vibrafix.VibraFixTest.storedSettings;
import static com.lanravio.vibrafix.VibraFixTest.vibratorNode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lanravio.tools.VibrateHelper;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Broadcasts as the system sends them, taken by the receiver that the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class VibraFixBroadcastReceiverTest {
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String ALARM_ALERT = "com.android.deskclock.ALARM_ALERT";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Delivery is queued on the main looper; idling it runs the receiver before the caller
	 * asserts, otherwise the node would still be in its previous state.
	 */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sendCall(String state) {
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	/**
	 * Duration in milliseconds of the last vibration requested from the shadow vibrator; 0 when
	 * nothing vibrated.
	 */
	private long vibration() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void bootCutsVibrationOnlyWithAutoStart() throws IOException {
		VibraFixContext settings = storedSettings();
		settings.setIsVibrateOnTouch(false);
		settings.storeSettings();
		// Vibration is switched back on before every boot so each assertion reflects only what
		// that boot did.
		VibrateHelper.enableVibrate();

		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(DISABLED, vibratorNode());

		// switched off, the app leaves vibration on
		settings.setIsEnable(false);
		settings.storeSettings();
		VibrateHelper.enableVibrate();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ENABLED, vibratorNode());

		// Stored settings carry over between cases, so here both the switch and auto start are
		// off.
		settings.setIsAutoStart(false);
		settings.storeSettings();
		VibrateHelper.enableVibrate();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ENABLED, vibratorNode());
	}

	@Test
	public void ringingSwitchesOnAndIdleSwitchesBack() throws IOException {
		touchVibration(false);
		VibrateHelper.disableVibrate();

		sendCall(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(ENABLED, vibratorNode());

		// With touch vibration off, the end of the call puts the node back to the cut state.
		sendCall(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(DISABLED, vibratorNode());

		touchVibration(true);
		// When touch vibration is allowed, the end of the call leaves vibration on instead.
		sendCall(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(ENABLED, vibratorNode());
	}

	private static void touchVibration(boolean allowed) {
		VibraFixContext settings = storedSettings();
		settings.setIsVibrateOnTouch(allowed);
		settings.storeSettings();
	}

	@Test
	public void smsVibratesOnceAndSwitchesVibrationBack() throws IOException {
		touchVibration(false);
		VibrateHelper.enableVibrate();

		send(new Intent(SMS_RECEIVED));

		// One 200 ms buzz for the message, after which the node returns to DISABLED because touch
		// vibration is off.
		assertEquals(200, vibration());
		assertEquals(DISABLED, vibratorNode());

		touchVibration(true);
		send(new Intent(SMS_RECEIVED));
		assertEquals(ENABLED, vibratorNode());
	}

	@Test
	public void alarmSwitchesOn() throws IOException {
		touchVibration(false);
		VibrateHelper.disableVibrate();

		send(new Intent(ALARM_ALERT));

		assertEquals(ENABLED, vibratorNode());
	}

	@Test
	public void switchActionsStoreSwitchAndRedrawTheOpenScreen() throws IOException {
		VibraFixContext settings = storedSettings();
		settings.setIsVibrateOnTouch(false);
		settings.storeSettings();
		// The screen is kept open so the test can see the receiver redraw its status label.
		VibraFix screen = Robolectric.buildActivity(VibraFix.class).setup().get();
		TextView appStatus = (TextView) screen.findViewById(R.id.labelAppStatus);

		send(new Intent(VibraFixContext.ACTION_SWITCH_OFF));
		assertFalse(storedSettings().isEnable());
		assertEquals(ENABLED, vibratorNode());
		assertEquals("VibraFix disabled", appStatus.getText().toString());

		send(new Intent(VibraFixContext.ACTION_SWITCH_ON));
		assertTrue(storedSettings().isEnable());
		assertEquals(DISABLED, vibratorNode());
		assertEquals("VibraFix enabled", appStatus.getText().toString());

		// The notification click toggles: after the switch-on above it turns the app off again.
		send(new Intent(VibraFixContext.ACTION_NOTIFICATION_CLICKED));
		assertFalse(storedSettings().isEnable());
		assertEquals(ENABLED, vibratorNode());
		assertEquals("VibraFix disabled", appStatus.getText().toString());
	}

	@Test
	public void eachRingerModeHasItsOwnOption() throws IOException {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int[] modes = { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL };
		for (int mode : modes) {
			audio.setRingerMode(mode);
			for (boolean allowed : new boolean[] { false, true }) {
				VibraFixContext settings = storedSettings();
				// Only the option for the current mode follows allowed; the other two are true.
				// For example, mode VIBRATE with allowed false stores silent true, vibrate false
				// and normal true, and ringing must then leave the node DISABLED.
				settings.setIsVibrateWhenSilent(mode != AudioManager.RINGER_MODE_SILENT || allowed);
				settings.setIsVibrateWhenVibrate(mode != AudioManager.RINGER_MODE_VIBRATE || allowed);
				settings.setIsVibrateWhenNormal(mode != AudioManager.RINGER_MODE_NORMAL || allowed);
				settings.storeSettings();
				VibrateHelper.disableVibrate();

				sendCall(TelephonyManager.EXTRA_STATE_RINGING);

				assertEquals("ringer mode " + mode, allowed ? ENABLED : DISABLED, vibratorNode());
			}
		}
	}

	@Test
	public void disabledAppIgnoresCallsSmsAndAlarms() throws IOException {
		VibraFixContext settings = storedSettings();
		settings.setIsEnable(false);
		settings.storeSettings();
		VibrateHelper.disableVibrate();

		sendCall(TelephonyManager.EXTRA_STATE_RINGING);
		send(new Intent(SMS_RECEIVED));
		send(new Intent(ALARM_ALERT));

		// Neither the node nor the shadow vibrator moved: the switched-off app reacts to none of
		// the three events.
		assertEquals(DISABLED, vibratorNode());
		assertEquals(0, vibration());
	}
}
