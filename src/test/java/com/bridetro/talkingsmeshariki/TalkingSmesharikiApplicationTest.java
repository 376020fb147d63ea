/*
 * Checks the application's work at process start under Robolectric. The application must be the
 * app's own class and must log the crash-reporting key. No DebugReceiver may be registered for the
 * reset-preferences action. An unhandled debug broadcast is sent, and once the main looper has
 * run, statistics must have started and logged an app-open event, and the coin balance must read
 * 40.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.debug.DebugReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TalkingSmesharikiApplicationTest {

	@Test
	public void processStartOpensCrashReportingAndStartsStatisticsWithNoDebugActions() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof TalkingSmesharikiApplication);

		// the manifest's build is a release build: the product's key is used
		assertTrue(logged("BugSenseHandler", "key " + app.getString(R.string.bugsense_key)));

		// no debug receiver: its actions reach nothing and change nothing
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(DebugReceiver.ACTION_RESET_PREFERENCES))) {
			assertFalse(receiver instanceof DebugReceiver);
		}
		app.sendBroadcast(new Intent("com.bridetro.talkingsmeshariki.debug.ACTION_DAVANA_NAUDI"));

		// Idling runs the startup work and the broadcast posted to the main looper before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40, new CoinKeeper(app).getBalance());
		assertTrue(logged("StatisticsManager", "handleMessage: START"));
		assertTrue(logged("StatisticsManager", "action=Open_App"));
	}

	/**
	 * True when any message logged under the tag contains the text as a substring.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
