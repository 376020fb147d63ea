/*
 * Checks BannerController on a plain activity showing the banner layout. Banners must be enabled
 * in resources, and the banner must take a height of 50 dp once the main looper has run. After a
 * pause and resume, a click must log a banner click through StatisticsManager, and destroying the
 * controller must collapse the banner to height 0.
 */
package com.bridetro.talkingsmeshariki.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannerControllerTest {

	@Test
	public void theBannerShowsFollowsTheActivityAndLogsClicks() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.banner_layout);
		// A precondition: with banners disabled in resources, the checks below would not apply.
		assertTrue(activity.getResources().getBoolean(R.bool.banners_enabled));

		BannerController controller = new BannerController(activity, new BannerClickCallback(
				StatisticsManager.getInstance(activity.getApplicationContext())), new PreferencesHelper(activity).getPrefs());
		// Idling runs the work the controller posted, so the banner has its height when read.
		shadowOf(Looper.getMainLooper()).idle();
		View banner = activity.findViewById(R.id.bottom_banner);
		float density = activity.getResources().getDisplayMetrics().density;
		// 50 dp converted to pixels and truncated, for example 75 at density 1.5.
		assertEquals((int) (50 * density), banner.getHeight());

		controller.onActivityPause();
		controller.onActivityResume();
		// The log is cleared, so only the click's entries are searched.
		ShadowLog.clear();
		assertTrue(banner.performClick());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("cat=Banner, action=click"));

		controller.onActivityDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, banner.getHeight());
	}

	/**
	 * Searches only the StatisticsManager tag, for a message containing the text as a substring.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatisticsManager")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
