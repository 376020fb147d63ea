package com.moneytapp.sdk.android.view;

/**
 * Stand-in for the MoneyTapp ad SDK's BannerSize (an ad service, not rebuilt): the banner size the
 * app asks for, in dp.
 */
public enum BannerSize {
	BANNER_SIZE_320x50(320, 50);

	final int widthDp;
	final int heightDp;

	BannerSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
