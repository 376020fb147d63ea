/*
 * Sends the video to whichever app the user picks for an ACTION_SEND of an MP4 stream. The
 * recipient list is empty, and the result comes back to the activity under request code 32.
 */
package com.bridetro.talkingsmeshariki.video.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;

public class EmailShare extends Share {
  public static final int SHARE_VIA_EMAIL_REQUEST = 32;
  private static final String TAG = EmailShare.class.getSimpleName();

  @Override
  public void run(String path, Activity activity) {
    Log.v(TAG, "run: path=%s", path);
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    intent.setType("video/mp4");
    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
    // An empty array leaves the recipient field blank for the user to fill in.
    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]);
    activity.startActivityForResult(intent, SHARE_VIA_EMAIL_REQUEST);
  }
}
