/*
 * Checks that the offer wall activity lists what its service fetches from the server started
 * before each test, opens a tapped offer's link in a VIEW intent, and leaves out an offer whose
 * package is installed. openOfferWall is the path both tests share: it builds the activity, runs
 * the pending service work, then lets the main looper carry the result to the list.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.bridetro.talkingsmeshariki.host.ServicePump;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OfferWallActivityTest {

    private final ServicePump mPump = new ServicePump();

    @Before
    public void startServer() {
        StandInServer.start();
    }

    private ListView openOfferWall() {
        // setup() runs create, start and resume, so the fetch is already queued when the list is
        // first read.
        OfferWallActivity activity = Robolectric.buildActivity(OfferWallActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.offerwall_list);
        assertEquals("nothing stored before the first fetch", 0, list.getCount());
        // onResume started OfferWallService: it fetches offerwall_url and broadcasts the update
        mPump.pump();
        // The update broadcast and the list refresh both run on the main looper, so the count
        // stays at zero until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void listsTheFetchedOffersAndOpensTheTappedOnesLink() {
        ListView list = openOfferWall();
        assertEquals(2, list.getCount());

        // Clicks position 1, the second of the two fetched offers, whose link the started intent
        // must carry.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://assets.sample-vendor.example/offers/sample_paint", opened.getDataString());
    }

    @Test
    public void anInstalledOfferIsNotListed() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.sample.puzzle";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        // The package has to be registered before the activity opens, because the list is filtered
        // as it is filled; of the two offers only the other one is left.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        ListView list = openOfferWall();
        assertEquals(1, list.getCount());
        assertEquals("Sample Paint", ((OfferWallItem) list.getItemAtPosition(0)).getTitle());
    }
}
