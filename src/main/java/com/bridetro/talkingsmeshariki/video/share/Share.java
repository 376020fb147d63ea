/*
 * Base for every share target. execute makes sure the video has a copy in the gallery, then calls
 * the subclass's run with the gallery path rather than the original one. When no copy exists yet,
 * it shows a non-cancelable spinner, copies on a background thread and calls run from
 * onPostExecute on the UI thread.
 */
package com.bridetro.talkingsmeshariki.video.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.util.FileUtils;

import java.io.File;

public abstract class Share {
  protected abstract void run(String path, Activity activity);

  public void execute(String path, final Activity activity) {
    final File file = new File(path);
    // The check goes by file name only, so any gallery file with the same name counts as the copy.
    if (FileUtils.galleryFileExists(activity.getApplicationContext(), file.getName())) {
      run(FileUtils.getGalleryVideoPath(activity.getApplicationContext(), file.getName()),
          activity);
    } else {
      final ProgressDialog progress = new ProgressDialog(activity);
      progress.setCancelable(false);
      progress.setIndeterminate(true);
      progress.setMessage(activity.getString(R.string.progress_copy_to_gallery));
      progress.show();
      AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          copyToGallery(activity, path);
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          super.onPostExecute(result);
          progress.dismiss();
          run(FileUtils.getGalleryVideoPath(activity.getApplicationContext(), file.getName()),
              activity);
        }
      };
      task.execute();
    }
  }

  protected void copyToGallery(Activity activity, String path) {
    File file = new File(path);
    // Existence is checked again here, so a copy already present is not made twice.
    if (!FileUtils.galleryFileExists(activity.getApplicationContext(), file.getName())) {
      FileUtils.copyToGallery(activity.getApplicationContext(), path);
    }
  }
}
