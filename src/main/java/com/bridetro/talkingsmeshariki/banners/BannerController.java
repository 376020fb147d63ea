/*
 * Sets up the bottom banner view inside the banner container, loads an ad into it, and passes the
 * activity's pause, resume and destroy calls on to it. A click becomes an empty message on a
 * handler bound to the constructing thread's looper, so the click callback runs later on that
 * thread, not inside the listener.
 */
package com.bridetro.talkingsmeshariki.banners;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.bridetro.talkingsmeshariki.R;
import com.moneytapp.sdk.android.view.BannerSize;
import com.moneytapp.sdk.android.view.BannerView;

public class BannerController {
	private final BannerView mBanner;

	private final ViewGroup mBannerContainer;

	public static final String KEY_BANNER = "YOUR_BANNER_PLACE_ID";

	/**
	 * A click on the banner is handed to the click callback; the preferences are accepted but not used here.
	 */
	public BannerController(final Activity activity, final Handler.Callback bannerClickCallback, SharedPreferences sharedPreferences) {
		// The banner is looked up inside the container, so it must be a child of it, and the
		// container must be in the activity's current layout.
		mBannerContainer = (ViewGroup) activity.findViewById(R.id.banner_expander);
		mBanner = (BannerView) mBannerContainer.findViewById(R.id.bottom_banner);
		
		mBanner.setPlaceId(KEY_BANNER);	
		
		mBanner.setBannerSize(BannerSize.BANNER_SIZE_320x50);
		mBanner.loadNewBanner();

		final Handler clickHandler = new Handler(bannerClickCallback);
		mBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickHandler.sendEmptyMessage(0);
			}
		});
	}

	public void onActivityDestroy() {
		if (mBanner != null) {
			mBanner.onDestroy();
		}
	}

	public void onActivityPause() {
		if (mBanner != null) {
			mBanner.onPause();
		}
	}

	public void onActivityResume() {
		if (mBanner != null) {
			mBanner.onResume();
		}
	}

}
