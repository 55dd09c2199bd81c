/*
 * Opens the settings activity through Robolectric and checks that its labels and check boxes
 * reflect stored settings. Clicks must be stored at once and drive the vibrator node under
 * target/vibrator. The try button, proximity sensor, missing root and notification are each
 * checked as well. Tests share state through the settings in shared preferences and the files
 * under NODE_FOLDER. storedSettings and vibratorNode are reused by the receiver and shortcut tests
 * to read that state back.
 */
package com.lanravio.vibrafix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The settings screen, as Android opens it, with stubs/su standing in for su and the vibrator node.
 */
@RunWith(RobolectricTestRunner.class)
public class VibraFixTest {
	/**
	 * Permission strings that vibratorNode returns for the two states of the node.
	 */
	static final String ENABLED = "rwxrwxrwx";
	static final String DISABLED = "r--r--r--";
	/**
	 * Relative to the working directory of the test run; the node is the file enable inside it,
	 * and a file named refused here makes the root check fail, as withoutRootEnableIsLockedOff
	 * relies on.
	 */
	private static final Path NODE_FOLDER = Paths.get("target", "vibrator");

	private final Application app = RuntimeEnvironment.getApplication();

	/** The mode of the stand-in's vibrator node: 777 enabled, 444 disabled. */
	static String vibratorNode() throws IOException {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(NODE_FOLDER.resolve("enable")));
	}

	/**
	 * A fresh context restored from shared preferences; changes on it reach the app only after
	 * storeSettings, and each call reads the latest stored values.
	 */
	public static VibraFixContext storedSettings() {
		VibraFixContext settings = new VibraFixContext(RuntimeEnvironment.getApplication());
		settings.restoreSettings();
		return settings;
	}

	/** The settings screen's views. */
	private View open() {
		// setup takes the activity through create, start and resume, so views are inflated and
		// listeners registered; the decor view lets findViewById reach every view.
		return Robolectric.buildActivity(VibraFix.class).setup().get().getWindow().getDecorView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithLabelsAndStoredSettings() {
		VibraFixContext settings = storedSettings();
		settings.setIsVibrateOnSMS(false);
		settings.storeSettings();

		View screen = open();

		assertEquals("VibraFix enabled", text(screen, R.id.labelAppStatus));
		// The status label is the main text, a newline and the extra text; with touch vibration on
		// by default the extra is empty, leaving only the trailing newline.
		assertEquals("Vibrate on\n", text(screen, R.id.labelVibrateStatus));
		assertEquals("Root: OK", text(screen, R.id.labelRoot));
		assertEquals(app.getResources().getColor(R.color.COLOR_OK),
				((TextView) screen.findViewById(R.id.labelRoot)).getCurrentTextColor());
		assertEquals("Enable VibraFix", text(screen, R.id.checkBoxEnable));
		assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxEnable)).isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxVibrateOnCalls)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.checkBoxVibrateOnSMS)).isChecked());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tableLayoutOptions).getVisibility());
	}

	@Test
	public void clickedOptionIsStoredAndRestored() {
		View screen = open();

		screen.findViewById(R.id.checkBoxVibrateOnCalls).performClick();

		// The click is written to the preferences named APP_NAME at once, without any separate
		// store step.
		assertTrue(app.getSharedPreferences(VibraFixContext.APP_NAME, 0).getAll().containsValue(false));
		assertFalse(storedSettings().isVibrateOnCalls());
	}

	@Test
	public void enableAndTouchBoxesSwitchTheVibratorAtOnce() throws IOException {
		View screen = open();

		// enabled and touch off: vibration is cut
		screen.findViewById(R.id.checkBoxVibrateOnTouch).performClick();
		assertEquals(DISABLED, vibratorNode());
		// All three exception options are on by default, so the extra lists Calls, SMS and Alarm.
		assertEquals("Vibrate off\n(except Calls,SMS,Alarm)", text(screen, R.id.labelVibrateStatus));

		// disabled: vibration is back
		screen.findViewById(R.id.checkBoxEnable).performClick();
		assertEquals(ENABLED, vibratorNode());
		assertEquals("VibraFix disabled", text(screen, R.id.labelAppStatus));
		assertEquals(View.GONE, screen.findViewById(R.id.tableLayoutOptions).getVisibility());
	}

	@Test
	public void tryButtonVibratesOnce() {
		View screen = open();

		screen.findViewById(R.id.buttonTryVribate).performClick();

		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The shadow keeps the duration of the last vibrate call; 200 is the try button's length.
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void pocketModeFollowsTheProximitySensor() throws IOException {
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The proximity sensor is added before the activity is built so the activity can find it
		// when it registers its listener.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensorManager).addSensor(proximity);
		ActivityController<VibraFix> controller = Robolectric.buildActivity(VibraFix.class).setup();
		View screen = controller.get().getWindow().getDecorView();
		screen.findViewById(R.id.checkBoxVibrateOnTouch).performClick();
		screen.findViewById(R.id.checkBoxVibrateOnPocket).performClick();

		// A reading of 1 counts as in the pocket: vibration comes back and the extra shows Pocket
		// mode.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(proximity).setValues(new float[] { 1 }).build());
		assertEquals(ENABLED, vibratorNode());
		assertEquals("Vibrate on\nPocket mode", text(screen, R.id.labelVibrateStatus));

		// A reading of 5 counts as out of the pocket, and with touch vibration off the node is cut
		// again.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(proximity).setValues(new float[] { 5 }).build());
		assertEquals(DISABLED, vibratorNode());
		assertEquals("Vibrate off\n(except Calls,SMS,Alarm)", text(screen, R.id.labelVibrateStatus));

		// with touch vibration allowed, leaving the pocket keeps vibration on
		screen.findViewById(R.id.checkBoxVibrateOnTouch).performClick();
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(proximity).setValues(new float[] { 5 }).build());
		assertEquals(ENABLED, vibratorNode());

		// Destroying the activity must unregister it, so the sensor no longer drives the node.
		controller.destroy();
		assertFalse(shadowOf(sensorManager).hasListener(controller.get()));
	}

	@Test
	public void withoutRootEnableIsLockedOff() throws IOException {
		// A file named refused in the node folder makes root fail; it is deleted in finally so
		// later tests still see root as OK.
		Path refused = Files.createDirectories(NODE_FOLDER).resolve("refused");
		Files.write(refused, new byte[0]);
		try {
			View screen = open();

			CheckBox enable = (CheckBox) screen.findViewById(R.id.checkBoxEnable);
			assertFalse(enable.isChecked());
			assertFalse(enable.isEnabled());
			assertEquals("Root: KO", text(screen, R.id.labelRoot));
			assertEquals(app.getResources().getColor(R.color.COLOR_KO),
					((TextView) screen.findViewById(R.id.labelRoot)).getCurrentTextColor());
			assertEquals("VibraFix disabled", text(screen, R.id.labelAppStatus));
		} finally {
			Files.delete(refused);
		}
	}

	@Test
	public void notificationFollowsItsOptionAndItsClickToggles() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		View screen = open();

		screen.findViewById(R.id.checkBoxNotification).performClick();
		Notification posted = shadowOf(notifications).getNotification(VibraFixContext.NOTIFICATION_ID);
		assertEquals("VibraFix enabled", posted.tickerText.toString());
		// contentView is a RemoteViews; applying it inflates the layout so its texts can be read.
		View content = posted.contentView.apply(app, new FrameLayout(app));
		assertEquals("Vibrate on", text(content, R.id.notification_vibrate_status));
		assertEquals("Touch to disable VibraFix", text(content, R.id.notification_advice));

		try {
			posted.contentIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Whatever the content intent triggers runs on the main looper, so it is idled before
		// reading the result.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(storedSettings().isEnable());
		assertEquals("VibraFix disabled", text(screen, R.id.labelAppStatus));

		screen.findViewById(R.id.checkBoxNotification).performClick();
		// A second click on the option cancels the notification.
		assertNull(shadowOf(notifications).getNotification(VibraFixContext.NOTIFICATION_ID));
	}
}
