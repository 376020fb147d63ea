/*
 * Uploads to YouTube by opening an UploadDialog for the gallery video path, passing along the
 * controller and managers given to the constructor.
 */
package com.bridetro.talkingsmeshariki.video.share;

import android.app.Activity;
import android.app.Dialog;

import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.view.UploadDialog;
import com.bridetro.youtube.YouTubeController;

public class YoutubeShare extends Share {
  /**
   * Held only to pass into each new UploadDialog.
   */
  private YouTubeController mYouTubeController;
  private StatisticsManager mStatisticsManager;
  private RefillManager mRefillManager;

  public YoutubeShare(YouTubeController youTubeController, StatisticsManager statisticsManager,
      RefillManager refillManager) {
    mYouTubeController = youTubeController;
    mStatisticsManager = statisticsManager;
    mRefillManager = refillManager;
  }

  @Override
  public void run(String path, Activity activity) {
    Dialog uploadDialog = new UploadDialog(activity, path, mYouTubeController,
        mStatisticsManager, mRefillManager);
    // Not cancelable, so the back key does not dismiss the dialog while it is open.
    uploadDialog.setCancelable(false);
    uploadDialog.show();
  }

}
