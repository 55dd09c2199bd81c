/*
 * Launches each shortcut activity in two ways. With ACTION_CREATE_SHORTCUT it must hand back a
 * name, an icon and a launch intent pointing to itself. With ACTION_MAIN it must switch the app
 * off, on or over through the receiver, then go to the home screen. Every launch must finish the
 * activity.
 */
package com.lanravio.vibrafix.shortcut;

import static com.lanravio.vibrafix.VibraFixTest.storedSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VibraFixShortcutTest {

	private static ShadowActivity launch(Class<? extends VibraFixShortcut> kind, String action) {
		// Only create is run; the main looper is then idled so the broadcast the shortcut sends is
		// delivered before the stored settings are checked.
		Activity shortcut = Robolectric.buildActivity(kind, new Intent(action)).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shortcut.isFinishing());
		return shadowOf(shortcut);
	}

	@Test
	public void eachKindCreatesItsOwnShortcut() {
		Object[][] kinds = { { VibrafixShortcutSwitch.class, "VibraFix switch" },
				{ VibraFixShortcutSwitchOn.class, "VibraFix on" }, { VibraFixShortcutSwitchOff.class, "VibraFix off" } };
		for (Object[] kind : kinds) {
			@SuppressWarnings("unchecked")
			ShadowActivity shortcut = launch((Class<? extends VibraFixShortcut>) kind[0], Intent.ACTION_CREATE_SHORTCUT);

			assertEquals(Activity.RESULT_OK, shortcut.getResultCode());
			Intent result = shortcut.getResultIntent();
			assertEquals(kind[1], result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			assertEquals("com.lanravio.vibrafix:drawable/icon", icon.resourceName);
			Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			assertEquals(Intent.ACTION_MAIN, launch.getAction());
			// The launch intent targets the same activity class, so tapping the shortcut later
			// reaches the ACTION_MAIN path tested below.
			assertEquals(((Class<?>) kind[0]).getName(), launch.getComponent().getClassName());
		}
	}

	@Test
	public void eachKindSwitchesThroughTheReceiverAndGoesHome() {
		ShadowActivity off = launch(VibraFixShortcutSwitchOff.class, Intent.ACTION_MAIN);
		assertEquals(false, storedSettings().isEnable());
		assertTrue(off.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		launch(VibraFixShortcutSwitchOn.class, Intent.ACTION_MAIN);
		assertEquals(true, storedSettings().isEnable());

		// The plain switch toggles: after the switch-on above it leaves the app disabled.
		launch(VibrafixShortcutSwitch.class, Intent.ACTION_MAIN);
		assertEquals(false, storedSettings().isEnable());
	}
}
