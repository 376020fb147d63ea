/*
 * Posts the video to the user's Facebook account. run starts a login with the listed permissions,
 * and a successful login stores the returned token and hands off to uploadToFacebook. That method
 * reads the whole file into memory, shows a progress dialog and sends an asynchronous POST to
 * me/videos. Every outcome of that request ends in onUploadFinished, which shows a toast on
 * failure, dismisses the dialog and logs out. mProgress is set by the upload and cleared when it
 * finishes, so each instance carries one upload at a time.
 */
package com.bridetro.talkingsmeshariki.video.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.youtube.util.ApplicationUtils;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class FacebookShare extends Share {
  private static final String TAG = FacebookShare.class.getSimpleName();
  /**
   * Requested on every call to run, since run always authorizes anew.
   */
  public static final String[] FACEBOOK_PERMISSIONS = new String[] { "publish_stream",
      "read_stream", "offline_access", "video_upload" };
  private final Facebook mFacebook;
  private final String APP_ID;
  private ProgressDialog mProgress;
  private StatisticsManager mStatisticsManager;

  public FacebookShare(StatisticsManager statisticsManager, Context context) {
    ApplicationUtils appUtils = new ApplicationUtils(context);
    // Debuggable builds use the test app id and others the production one; the choice is fixed for
    // the life of the instance.
    APP_ID = context.getString(appUtils.isDebuggable() ? R.string.test_facebook_app_id
        : R.string.facebook_app_id);
    mFacebook = new Facebook(APP_ID);
    mStatisticsManager = statisticsManager;
  }

  @Override
  public void run(final String videoPath, final Activity activity) {
    final Facebook.DialogListener facebookLoginListener = new Facebook.DialogListener() {
      @Override
      public void onFacebookLoginError(FacebookError e) {
        Log.w(TAG, "Facebook error ", e);
        // The toast goes through runOnUiThread so it works whichever thread delivers the callback.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(activity, R.string.facebook_auth_error, Toast.LENGTH_SHORT).show();
          }
        });
      }

      @Override
      public void onLoginComplete(Bundle values) {
        String token = values.getString("access_token");
        Log.i(TAG, "Login complete");
        // The token must be set before uploadToFacebook, which copies getAccessToken into the
        // request parameters.
        mFacebook.setAccessToken(token);
        uploadToFacebook(videoPath, activity, mFacebook);
      }

      @Override
      public void onLoginError(DialogError e) {
        Log.w(TAG, "Some other error ", e);
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(activity, R.string.facebook_auth_error, Toast.LENGTH_SHORT).show();
          }
        });
      }

      @Override
      public void onLoginCancel() {
        Log.i(TAG, "Login cancelled");
      }
    };

    mFacebook.authorize(activity, FACEBOOK_PERMISSIONS, -1, facebookLoginListener);
  }

  private void uploadToFacebook(final String filePath, final Activity activity,
      Facebook facebook) {
    Log.i(TAG, "Uploading video [%s]", filePath);
    final String videoTitle = activity.getResources().getString(
        R.string.facebook_video_share_title);
    AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);

    Bundle parameters = new Bundle();
    parameters.putString("access_token", facebook.getAccessToken());
    parameters.putString("message", videoTitle);
    // filename is sent as the full local path, not only the file name.
    parameters.putString("filename", filePath);

    File videoToShare = new File(filePath);
    // The buffer is sized to the file length cast to int, and a missing file has length 0. If
    // opening or reading fails, the error is only logged and the request below is still sent
    // without a video entry.
    byte[] bytes = new byte[(int) videoToShare.length()];
    InputStream is = null;
    try {
      is = new FileInputStream(videoToShare);
      // A single read call may fill fewer bytes than the file length.
      is.read(bytes);
      parameters.putByteArray("video", bytes);
    } catch (FileNotFoundException e1) {
      Log.w(TAG, "uploadToFacebook ", e1);
    } catch (IOException e) {
      Log.w(TAG, "uploadToFacebook ", e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }

    Resources res = activity.getResources();
    // Shown before the request starts and kept in mProgress so onUploadFinished can dismiss it.
    mProgress = ProgressDialog.show(activity,
        res.getString(R.string.progress_uploading),
        res.getString(R.string.progress_post_to_facebook));
    // The request runs asynchronously, so this method returns before any callback. Each error
    // callback and onComplete report through onUploadFinished with the matching success flag.
    asyncRunner.request("me/videos", parameters, "POST", new AsyncFacebookRunner.RequestListener() {
      @Override
      public void onMalformedURLException(MalformedURLException e, Object state) {
        Log.e(TAG, "onMalformedURLException", e);
        onUploadFinished(activity, false);
      }

      @Override
      public void onIOException(IOException e, Object state) {
        Log.e(TAG, "onIOException", e);
        onUploadFinished(activity, false);
      }

      @Override
      public void onFileNotFoundException(FileNotFoundException e, Object state) {
        Log.e(TAG, "onFileNotFoundException", e);
        onUploadFinished(activity, false);
      }

      @Override
      public void onFacebookError(FacebookError e, Object state) {
        Log.e(TAG, "onFacebookError", e);
        onUploadFinished(activity, false);
      }

      @Override
      public void onComplete(String response, Object state) {
        Log.d(TAG, "Upload response: " + response);
        onUploadFinished(activity, true);
      }
    }, null);
    Log.i(TAG, "Upload complete");
  }

  /**
   * Shared ending for all upload outcomes: a failure adds an error toast, then the dialog from
   * uploadToFacebook is dismissed and cleared and the session is logged out. It expects mProgress
   * to be set, so it only follows a started upload.
   */
  private void onUploadFinished(final Activity activity, boolean success) {
    if (!success) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, R.string.facebook_upload_error, Toast.LENGTH_SHORT).show();
        }
      });
    }
    mProgress.dismiss();
    mProgress = null;

    Thread logoutThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Log.i(TAG, "Logging out");
          // Exceptions from logout are ignored, so a failed logout never reaches the user.
          mFacebook.logout(activity);
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
      }
    });
    logoutThread.run();
  }
}
