/*
 * Checks that an INSTALL_REFERRER broadcast to the application stores its referrer extra in the
 * preferences behind PreferencesHelper, and that such a broadcast with no extras stores nothing.
 */
package com.bridetro.talkingsmeshariki.statistics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

	@Test
	public void theInstallReferrerIsStored() {
		Application app = RuntimeEnvironment.getApplication();
		String referrer = "utm_source=test&utm_medium=banner";

		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// The receiver runs on the main looper, so the queue is drained before the preferences are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		// The referrer is looked for among the values under any key, so the test assumes no key
		// name.
		assertTrue(new PreferencesHelper(app).getPrefs().getAll().containsValue(referrer));
	}

	@Test
	public void aBroadcastWithoutExtrasStoresNoReferrer() {
		Application app = RuntimeEnvironment.getApplication();

		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		shadowOf(Looper.getMainLooper()).idle();

		// This needs the store to start empty in each test; any value at all would fail it.
		assertTrue(new PreferencesHelper(app).getPrefs().getAll().isEmpty());
	}
}
