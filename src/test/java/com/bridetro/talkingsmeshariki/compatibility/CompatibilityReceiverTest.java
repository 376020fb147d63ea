/*
 * Checks the two-step data-transfer handshake in CompatibilityReceiver: a transfer request leaves
 * the compatibility flag unset, and only the transferred answer sets it. Each broadcast is
 * followed by idling the main looper, through which Robolectric delivers it.
 */
package com.bridetro.talkingsmeshariki.compatibility;

import static org.junit.Assert.assertFalse;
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
public class CompatibilityReceiverTest {

	@Test
	public void theOlderVersionsAnswerEndsTheHandshake() {
		Application app = RuntimeEnvironment.getApplication();
		PreferencesHelper preferences = new PreferencesHelper(app);

		app.sendBroadcast(new Intent(CompatibilityReceiver.ACTION_TRANSFER_DATA_TO_NEW_VERSION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("a request changes nothing", preferences.isCompatibilityUpdatePerformed());

		// The transferred answer is the step after which isCompatibilityUpdatePerformed turns
		// true.
		app.sendBroadcast(new Intent(CompatibilityReceiver.ACTION_DATA_TO_NEW_VERSION_TRANSFERRED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(preferences.isCompatibilityUpdatePerformed());
	}
}
