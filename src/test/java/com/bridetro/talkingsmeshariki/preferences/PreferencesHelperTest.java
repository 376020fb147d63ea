/*
 * Checks under Robolectric that separate PreferencesHelper instances built on one context read and
 * write a single shared store. It also checks that YouTube passwords are kept per user name and
 * read back through getYTSecret, without the password string appearing among the stored values.
 */
package com.bridetro.talkingsmeshariki.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest {

	@Test
	public void everyHelperSharesOneStore() {
		Context context = RuntimeEnvironment.getApplication();
		new PreferencesHelper(context).putBoolean("FIRST_RUN", true);
		PreferencesHelper other = new PreferencesHelper(context);
		// The flag was written through a helper that was then dropped, so this read proves the
		// value lives in the store and not in the instance.
		assertTrue(other.getBoolean("FIRST_RUN", false));
		other.setBoolean("FIRST_RUN", false);
		assertFalse(new PreferencesHelper(context).getBoolean("FIRST_RUN", true));
		assertFalse(other.hasOldUserStatus());
		other.saveOldUserStatus(false);
		// hasOldUserStatus reports whether a status was ever saved, not its value: saving false
		// still turns it true.
		assertTrue(new PreferencesHelper(context).hasOldUserStatus());
	}

	@Test
	public void youTubeSecretIsReadBackPerUserAndNotStoredPlain() {
		PreferencesHelper helper = new PreferencesHelper(RuntimeEnvironment.getApplication());
		helper.saveYTUsername("anna");
		helper.saveYTPassword("anna", "s3cret word");
		helper.saveYTPassword("boris", "other");
		assertEquals("anna", helper.getYTUsername());
		assertEquals("s3cret word", helper.getYTSecret(helper.getYTUsername()));
		// Saving a password for a second user leaves the first user's secret as it was.
		assertEquals("other", helper.getYTSecret("boris"));
		assertNull(helper.getYTSecret(null));
		// Every stored value under any key is searched, so no key name has to be known to show
		// that the plain password is absent.
		assertFalse(helper.getPrefs().getAll().containsValue("s3cret word"));
	}
}
