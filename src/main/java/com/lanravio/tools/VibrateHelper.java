/*
 * Controls the vibrator either directly through the Vibrator system service or by changing,
 * through su, the permission mode of the kernel vibrator enable file, where mode 777 counts as
 * enabled and 444 as disabled. getCurrentStatus reads the mode back with stat, and commandVibrate
 * falls back to it when the requested state is unknown or the su run fails. enableVibrate(int)
 * enables at once and schedules a one-shot Timer whose task posts disableVibrate to the Handler
 * created on the calling thread.
 */
package com.lanravio.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public final class VibrateHelper {
	private final static String VIBRATE_RESSOURCE = "/sys/class/timed_output/vibrator/enable";
	private final static String MOD_ENABLED_RIGHTS = "777";
	private final static String MOD_DISABLED_RIGHTS = "444";
	private final static String COMMAND_TO_DISABLE_VIBRATE = "chmod " + MOD_DISABLED_RIGHTS + " " + VIBRATE_RESSOURCE;
	private final static String COMMAND_TO_ENABLE_VIBRATE = "chmod " + MOD_ENABLED_RIGHTS + " " + VIBRATE_RESSOURCE;
	private final static String COMMAND_TO_STATUS_VIBRATE = "stat -c %a " + VIBRATE_RESSOURCE;

	public final static int DEFAULT_VIBRATE_TIME = 200;

	private VibrateHelper() {

	}

	public static void vibrate(Context activity, int howLong) {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(howLong);
	}

	public static void disableVibrate() {
		commandVibrate(VibrateStatus.DISABLED);
	}

	public static void enableVibrate() {
		commandVibrate(VibrateStatus.ENABLED);
	}

	/**
	 * 777 is for enabled 444 for disabled else it's unkown or impossible to
	 * read.
	 * 
	 * @return the current status of the vibrator resource
	 */
	public static VibrateStatus getCurrentStatus() {
		CommandRunner commandRunner = new SuperUserCommandRunner(COMMAND_TO_STATUS_VIBRATE);
		VibrateStatus status = VibrateStatus.UNKOWN;
		try {
			commandRunner.execute();
			// stat ends its output with a line break
			String output = commandRunner.getOutput().toString().trim();
			// Any other mode, e.g. 644, or empty output from a failed su run, yields UNKOWN.
			if (MOD_ENABLED_RIGHTS.equals(output)) {
				status = VibrateStatus.ENABLED;
			} else {
				if (MOD_DISABLED_RIGHTS.equals(output)) {
					status = VibrateStatus.DISABLED;
				} else {
					status = VibrateStatus.UNKOWN;
				}
			}

		} catch (Exception e) {
			status = VibrateStatus.UNKOWN;
		}
		return status;
	}

	private static VibrateStatus commandVibrate(VibrateStatus status) {
		String cmd;
		switch (status) {
		case DISABLED:
			cmd = COMMAND_TO_DISABLE_VIBRATE;
			break;
		case ENABLED:
			cmd = COMMAND_TO_ENABLE_VIBRATE;
			break;
		// Only UNKOWN reaches here; no command runs and the status read from the file is returned
		// instead.
		default:
			return getCurrentStatus();
		}
		CommandRunner commandRunner = new SuperUserCommandRunner(cmd);
		try {
			commandRunner.execute();
		} catch (Exception e) {
			return getCurrentStatus();
		}
		// The requested status is returned without being read back.
		return status;
	}

	public static void enableVibrate(int time) {
		enableVibrate();
		// Disable the vibration again once the given delay has elapsed.
		final Handler handler = new Handler();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling inside the only scheduled task stops the timer's background thread
				// after this single run.
				timer.cancel();
				handler.post(new Runnable() {
					@Override
					public void run() {
						disableVibrate();
					}
				});
			}
		}, time);
	}

	private enum VibrateStatus {
		ENABLED, DISABLED, UNKOWN
	};

}
