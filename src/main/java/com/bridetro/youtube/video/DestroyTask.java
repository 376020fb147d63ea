/*
 * Deletes the folder tree on the AsyncTask background thread, depth-first, because a directory can
 * only be removed once it is empty.
 */
package com.bridetro.youtube.video;

import android.os.AsyncTask;

import com.bridetro.youtube.util.Log;

import java.io.File;

/**
 * Deletes a session cache folder with everything in it, in the background.
 */
public class DestroyTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = DestroyTask.class.getSimpleName();

	private final File mFolder;

	public DestroyTask(final File folder) {
		mFolder = folder;
	}

	@Override
	protected Void doInBackground(Void... params) {
		delete(mFolder);
		return null;
	}

	private static void delete(final File file) {
		// listFiles gives null for a plain file or an unreadable directory, and the recursion
		// stops there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// A failure is only logged, and the walk carries on.
		if (file.exists() && !file.delete()) {
			Log.w(TAG, "unable to delete %s", file.getAbsolutePath());
		}
	}
}
