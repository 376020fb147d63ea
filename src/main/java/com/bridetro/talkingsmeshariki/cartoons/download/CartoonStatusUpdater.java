/*
 * Runs an AsyncTask whose background step only logs and returns true. Afterwards it runs the
 * supplied grid-update Runnable on the UI thread, if one was given.
 */
package com.bridetro.talkingsmeshariki.cartoons.download;

import android.content.Context;
import android.os.AsyncTask;

import com.bridetro.talkingsmeshariki.util.Log;

public class CartoonStatusUpdater extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = CartoonStatusUpdater.class.getSimpleName();

	private final CartoonDownloads mDownloads;

	private final Context mApplicationContext;
	private final Runnable mUpdateGridRunnable;

	public CartoonStatusUpdater(Runnable updateGridRunnable, CartoonDownloads downloads, Context applicationContext) {
		mUpdateGridRunnable = updateGridRunnable;
		mDownloads = downloads;
		mApplicationContext = applicationContext;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Log.v(TAG, "doInBackground: ");
		return Boolean.TRUE;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A null runnable is allowed; the task then finishes with no visible effect.
		if (mUpdateGridRunnable != null) {
			mUpdateGridRunnable.run();
		}
	}
}
