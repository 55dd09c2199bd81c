/*
 * Checks the extra status text in memory, without storing. With touch vibration off, the text
 * lists the events that still vibrate, and shows (nothing) when none do. Pocket mode takes
 * precedence over both, and with touch vibration on the text is empty.
 */
package com.lanravio.vibrafix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VibraFixContextTest {

	@Test
	public void statusExtraListsExceptionsNothingOrPocket() {
		VibraFixContext context = VibraFixTest.storedSettings();
		context.setIsVibrateOnTouch(false);
		context.setIsVibrateOnSMS(false);
		assertEquals("(except Calls,Alarm)", context.getVibrateStatusExtra().toString());

		context.setIsVibrateOnCalls(false);
		context.setIsVibrateOnAlarm(false);
		assertEquals("(nothing)", context.getVibrateStatusExtra().toString());

		context.setDeviceDetectedInPocket(true);
		assertEquals("Pocket mode", context.getVibrateStatusExtra().toString());

		context.setDeviceDetectedInPocket(false);
		context.setIsVibrateOnTouch(true);
		assertEquals("", context.getVibrateStatusExtra().toString());
	}
}
