package com.moneytapp.sdk.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the MoneyTapp ad SDK's BannerView (an ad service, not rebuilt): a plain view that,
 * once a banner is loaded, shows a blank placeholder banner of the chosen size. No ads, no network;
 * destroying it removes the placeholder.
 */
public class BannerView extends View {

	private static final String TAG = "BannerView";

	private static final int PLACEHOLDER_COLOR = 0xFFD0D0D0;

	private String mPlaceId;

	private BannerSize mBannerSize;

	private boolean mLoaded;

	public BannerView(Context context) {
		super(context);
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPlaceId(String placeId) {
		mPlaceId = placeId;
	}

	public void setBannerSize(BannerSize bannerSize) {
		mBannerSize = bannerSize;
		requestLayout();
	}

	public void loadNewBanner() {
		Log.i(TAG, "placeholder banner for place " + mPlaceId);
		mLoaded = true;
		setBackgroundColor(PLACEHOLDER_COLOR);
		requestLayout();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		mLoaded = false;
		setBackgroundDrawable(null);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mLoaded || mBannerSize == null) {
			setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (mBannerSize.widthDp * density), widthMeasureSpec),
				resolveSize((int) (mBannerSize.heightDp * density), heightMeasureSpec));
	}
}
