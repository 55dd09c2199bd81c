/*
 * Exercises the shared tools under Robolectric. CommandRunner runs a list of commands and keeps
 * their combined output along with the last exit value. VibrateHelper switches the vibrator state.
 * A ContextWithSettingsAbstract subclass stores each supported value type and reads it back,
 * announcing the update with a broadcast.
 */
package com.lanravio.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private static final String UPDATED = "com.lanravio.tools.test.UPDATED";

	@Test
	public void commandRunnerReturnsOutputAndLastExitValue() throws Exception {
		// The second command prints nothing and exits with 1, so the result shows that output
		// accumulates while the exit value is the last command's.
		CommandRunner runner = new CommandRunner(Arrays.asList("echo hello", "false"));

		runner.execute();

		assertEquals("hello\n", runner.getOutput().toString());
		assertEquals(1, runner.getExitValue());
	}

	@Test
	public void disabledVibratorReadsAsDisabled() {
		VibrateHelper.disableVibrate();

		assertEquals("DISABLED", String.valueOf(VibrateHelper.getCurrentStatus()));
	}

	/** Settings of every stored type, starting from the given values. */
	private static class TypedSettings extends ContextWithSettingsAbstract {
		/**
		 * Keys are the constructor argument positions 0 to n-1, so a stored value and its restored
		 * counterpart share a key.
		 */
		private final HashMap<Integer, Object> properties = new HashMap<Integer, Object>();

		TypedSettings(Context base, Object... values) {
			super(base);
			for (int i = 0; i < values.length; i++) {
				properties.put(i, values[i]);
			}
		}

		@Override
		public HashMap<Integer, Object> getProperties() {
			return properties;
		}

		@Override
		public String getAppName() {
			return "Typed";
		}

		@Override
		public Intent getIntentToSendWhenUpdated() {
			return new Intent(UPDATED);
		}
	}

	@Test
	public void settingsOfEachTypeComeBack() {
		Context app = RuntimeEnvironment.getApplication();
		new TypedSettings(app, true, 7, 8L, 1.5f, "text").storeSettings();

		// Each placeholder has the same type as the value stored at its position, and restoring
		// must replace it with that stored value.
		TypedSettings restored = new TypedSettings(app, false, 0, 0L, 0f, "");
		restored.restoreSettings();

		// values() of a HashMap with keys 0 to 4 iterates in key order, which lets the two lists
		// be compared position by position.
		assertEquals(Arrays.asList(true, 7, 8L, 1.5f, "text"), Arrays.asList(restored.getProperties().values().toArray()));
		assertEquals(UPDATED, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}
}
