/*
 * Counts a banner click in the statistics for every message it handles, whatever the message
 * contains, and returns true to mark each one as handled.
 */
package com.bridetro.talkingsmeshariki.banners;

import android.os.Handler;
import android.os.Message;

import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;

public class BannerClickCallback implements Handler.Callback {
	private final StatisticsManager mStatisticsManager;

	public BannerClickCallback(final StatisticsManager statisticsManager) {
		mStatisticsManager = statisticsManager;
	}

	@Override
	public boolean handleMessage(final Message msg) {
		mStatisticsManager.logBannerClicked();
		return true;
	}

}
