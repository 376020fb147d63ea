/*
 * Checks OfferWallService under the DebugBuild application: a fetch started directly, and
 * DebugReceiver broadcasts that show a toast or reset the offers. ServicePump delivers service
 * starts and StandInServer answers the fetch.
 */
package com.bridetro.talkingsmeshariki.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bridetro.talkingsmeshariki.debug.DebugReceiver;
import com.bridetro.talkingsmeshariki.host.DebugBuild;
import com.bridetro.talkingsmeshariki.host.ServicePump;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DebugBuild.class)
public class OfferWallServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ServicePump mPump = new ServicePump();

    private void broadcastDebug(Intent intent) {
        // the application of a debug build registers DebugReceiver
        mApp.sendBroadcast(intent);
        // The first idle hands the broadcast to the receiver; the pump runs any service start it
        // made, and the second idle runs what the receiver or service left on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        mPump.pump();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void debugToastActionShowsItsText() {
        broadcastDebug(new Intent(DebugReceiver.ACTION_SHOW_TOAST).putExtra(OfferWallService.EXTRA_TOAST_TEXT, "offers checked"));
        assertEquals("offers checked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offersAreFetchedWhileFlaggedAndAgainAfterTheDebugReset() {
        StandInServer.start();
        PreferencesHelper preferences = new PreferencesHelper(mApp);
        // A fresh install starts with offer updates flagged.
        assertTrue(preferences.hasOfferUpdates());

        mApp.startService(OfferWallService.getStartServiceIntent(mApp));
        // The start is delivered at once, so the fetch has finished when pump returns.
        mPump.pump();
        assertFalse("fetched: no updates pending", preferences.hasOfferUpdates());
        OfferWallStorage storage = new OfferWallStorage(mApp);
        storage.loadFromFile();
        assertEquals(2, storage.getOffers().size());

        // Sent by its action string; afterwards an update is due again and the stored offers file
        // is gone.
        broadcastDebug(new Intent("com.bridetro.talkingsmeshariki.debug.ACTION_RESET_OFFERS"));
        assertTrue(preferences.hasOfferUpdates());
        assertFalse(storage.getOffersFile().exists());
    }
}
