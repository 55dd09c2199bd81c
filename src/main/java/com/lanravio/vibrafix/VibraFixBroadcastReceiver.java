/*
 * Reacts to system and app broadcasts, building a fresh VibraFixContext from stored settings on
 * every call, since the receiver keeps no state. A boot broadcast with auto start on may disable
 * vibration. Otherwise, when the app is enabled and the current ringer mode is allowed, call, SMS
 * and alarm broadcasts turn vibration on or pulse it. Notification and switch actions change the
 * enable flag, then store, switch and refresh the screen, and they work even while the app is
 * disabled.
 */
package com.lanravio.vibrafix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.lanravio.tools.VibrateHelper;

public class VibraFixBroadcastReceiver extends BroadcastReceiver {
	// ----------------------------------------------------------------------
	// Constants
	// ----------------------------------------------------------------------
	private static final Integer TIME_ONE_SECOND = 1000;
	/**
	 * 1000 * 60 = 60000.
	 */
	private static final Integer TIME_ONE_MINUTE = TIME_ONE_SECOND * 60;
	/**
	 * 60000 * 10 = 600000, unboxed to an int when passed to enableVibrate(int).
	 */
	private static final Integer TIME_TO_SLEEP = TIME_ONE_MINUTE * 10;
	/**
	 * Matched with contains, not equals, so any action string holding this token counts as an
	 * alarm.
	 */
	private static final String ACTION_ALARM_ALERT_TOKEN = "ALARM_ALERT";
	private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	// ----------------------------------------------------------------------
	// isPhoneRingModeEnable
	// ----------------------------------------------------------------------
	private boolean isPhoneRingModeEnable(final VibraFixContext vibraFixContext) {
		final AudioManager am = (AudioManager) vibraFixContext.getSystemService(Context.AUDIO_SERVICE);
		boolean result;

		// Each ringer mode maps to its own user flag. A mode outside these three counts as
		// allowed.
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			result = vibraFixContext.isVibrateWhenSilent();
			break;

		case AudioManager.RINGER_MODE_VIBRATE:
			result = vibraFixContext.isVibrateWhenVibrate();
			break;

		case AudioManager.RINGER_MODE_NORMAL:
			result = vibraFixContext.isVibrateWhenNormal();
			break;

		default:
			result = true;
			break;
		}

		return result;
	}

	// ----------------------------------------------------------------------
	// isVibrafixEnable
	// ----------------------------------------------------------------------
	private boolean isVibrafixEnable(final VibraFixContext vibraFixContext) {
		// Both conditions must hold. The ringer check reads the audio service only when the app is
		// enabled.
		return (vibraFixContext.isEnable() && isPhoneRingModeEnable(vibraFixContext));
	}

	// ----------------------------------------------------------------------
	// onReceive
	// ----------------------------------------------------------------------
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final VibraFixContext vibraFixContext = new VibraFixContext(context);
		vibraFixContext.restoreSettings();

		final String action = intent.getAction();

		// Only boot with auto start on takes this branch. A boot broadcast with auto start off
		// matches none of the later checks and does nothing.
		if (isBooting(vibraFixContext, action)) {
			doWhenBooting(vibraFixContext);
		} else {
			if (isVibrafixEnable(vibraFixContext)) {
				// The first match wins, and each check also needs its own option. For example, a
				// phone state broadcast with calls off falls through and has no effect.
				if (isOnCall(vibraFixContext, action)) {
					final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

					// Only RINGING turns vibration on. Any other state, or a missing extra, switches
					// it back as the settings ask.
					if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
						enableVibrate();
					} else {
						vibraFixContext.switchVibrate();
					}
				} else if (isOnSMS(vibraFixContext, action)) {
					doVibrate(vibraFixContext);
				} else if (isOnAlarmAlert(vibraFixContext, action) && !vibraFixContext.isVibrateOnTouch()) {
					enableVibrate(TIME_TO_SLEEP);
				}
			}

			// Sits outside the enabled check, so the notification or a switch-on action can turn
			// the app back on while it is disabled.
			if (VibraFixContext.ACTION_NOTIFICATION_CLICKED.equals(action) || VibraFixContext.ACTION_SWITCH_OFF.equals(action) || VibraFixContext.ACTION_SWITCH_ON.equals(action)) {
				if (VibraFixContext.ACTION_NOTIFICATION_CLICKED.equals(action)) {
					// A notification click toggles the flag. For example, stored true becomes
					// false.
					vibraFixContext.setIsEnable(!vibraFixContext.isEnable());
				} else if (VibraFixContext.ACTION_SWITCH_OFF.equals(action)) {
					vibraFixContext.setIsEnable(false);
				} else if (VibraFixContext.ACTION_SWITCH_ON.equals(action)) {
					vibraFixContext.setIsEnable(true);				
				}

				// Settings are stored before refreshGUI, because the screen's receiver reloads
				// them from storage when the refresh arrives.
				vibraFixContext.storeSettings();
				vibraFixContext.switchVibrate();
				vibraFixContext.refreshGUI();
			}
		}
	}

	// ----------------------------------------------------------------------
	// enableVibrate
	// ----------------------------------------------------------------------
	private void enableVibrate() {
		VibrateHelper.enableVibrate();
	}

	// ----------------------------------------------------------------------
	// disableVibrate
	// ----------------------------------------------------------------------
	private void disableVibrate() {
		VibrateHelper.disableVibrate();
	}

	// ----------------------------------------------------------------------
	// enableVibrate
	// ----------------------------------------------------------------------
	private void enableVibrate(final int time) {
		VibrateHelper.enableVibrate(time);
	}

	// ----------------------------------------------------------------------
	// isBooting
	// ----------------------------------------------------------------------
	private boolean isBooting(final VibraFixContext vibraFixContext, final String action) {
		return (vibraFixContext.isAutoStart() && Intent.ACTION_BOOT_COMPLETED.equals(action));
	}

	// ----------------------------------------------------------------------
	// isOnCall
	// ----------------------------------------------------------------------
	private boolean isOnCall(final VibraFixContext vibraFixContext, final String action) {
		return (vibraFixContext.isVibrateOnCalls() && TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action));
	}

	// ----------------------------------------------------------------------
	// isOnSMS
	// ----------------------------------------------------------------------
	private boolean isOnSMS(final VibraFixContext vibraFixContext, final String action) {
		return (vibraFixContext.isVibrateOnSMS() && ACTION_SMS_RECEIVED.equals(action));
	}

	// ----------------------------------------------------------------------
	// isOnAlarmAlert
	// ----------------------------------------------------------------------
	private boolean isOnAlarmAlert(final VibraFixContext vibraFixContext, final String action) {
		return (vibraFixContext.isVibrateOnAlarm() && action.contains(ACTION_ALARM_ALERT_TOKEN));
	}

	// ----------------------------------------------------------------------
	// doWhenBooting
	// ----------------------------------------------------------------------
	private void doWhenBooting(final VibraFixContext vibraFixContext) {
		// At boot, vibration is disabled only when the app is enabled and vibrate-on-touch is off.
		if (vibraFixContext.isEnable() && !vibraFixContext.isVibrateOnTouch()) {
			// Nothing is turned on at boot. When these conditions are not met, vibration is left
			// as it is.
			disableVibrate();
		}
	}

	// ----------------------------------------------------------------------
	// doVibrate
	// ----------------------------------------------------------------------
	private void doVibrate(final VibraFixContext vibraFixContext) {
		// Vibration is enabled for this pulse, then switched back as the settings ask.
		enableVibrate();
		// Vibrates for the default pulse, using the context as the Android Context.
		VibrateHelper.vibrate(vibraFixContext, VibrateHelper.DEFAULT_VIBRATE_TIME);
		vibraFixContext.switchVibrate();
	}
}
