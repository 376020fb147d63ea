/*
 * Extracts a zip into a folder on a background thread and reports progress, success or error to
 * one OnUnpackProgressListener on the main thread. It reads from one of two sources, a ZipFile on
 * disk (unpack) or a zip stream opened from assets (unpackFromAssets), chosen by whether
 * startCopyAndUnpack set mPathInAssets. An optional critical file is written under a temp_ name
 * and renamed into place only after all other entries, so its presence marks a finished unpack.
 * Each start method calls execute, so an instance can be started only once, and the listener is
 * cleared after the final callback.
 */
package com.bridetro.talkingsmeshariki.install;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.bridetro.talkingsmeshariki.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

class UnpackTask extends AsyncTask<File, Integer, Boolean> {

	private static final String TAG = UnpackTask.class.getSimpleName();

	private OnUnpackProgressListener mListener;

	private static final int MAX_PROGRESS = 100;

	/**
	 * Last published percentage, kept so progress is published only when the integer value
	 * changes.
	 */
	private int mProgress;

	/**
	 * Entry count used as the denominator in postProgress.
	 */
	private int mTotal;

	private File mCriticalFileToUnpackAsLast;

	private String mPathInAssets;

	private WeakReference<AssetManager> mAssets;

	/**
	 * %s takes the entry's file name, for example a.xml becomes temp_a.xml in the same folder.
	 */
	private String TEMP_FILE_FORMAT = "temp_%s";

	public interface OnUnpackProgressListener {
		public void onUnpackProgress(int progress);

		public void onUnpackError(int errorCode);

		public void onUnpackFinish(boolean isCanceled);
	}

	/**
	 * This overload requires a critical file and rejects null before anything runs.
	 */
	public void startUnpacking(File src, File dest,
			OnUnpackProgressListener listener, File criticalFileToUnpackAsLast) {
		if (criticalFileToUnpackAsLast == null) {
			throw new IllegalArgumentException(
					"criticalFileToUnpackAsLast can't be null");
		}
		mListener = listener;
		mCriticalFileToUnpackAsLast = criticalFileToUnpackAsLast;
		execute(src, dest);
	}

	/**
	 * Starts unpacking src to dest
	 * 
	 * @param src
	 *            - source zip file
	 * @param dest
	 *            - destination folder
	 * @param listener
	 *            - unpacking listener
	 */
	public void startUnpacking(File src, File dest,
			OnUnpackProgressListener listener) {
		mListener = listener;
		mCriticalFileToUnpackAsLast = null;
		execute(src, dest);
	}

	/**
	 * Starts unpacking the zip package stored in assets to dest
	 * 
	 * @param pathInAssets
	 *            - path of the zip package in assets
	 * @param temp
	 *            - package file passed to the task
	 * @param dest
	 *            - destination folder
	 * @param listener
	 *            - unpacking listener
	 * @param criticalFileToUnpackAsLast
	 *            - file that is put in place only after everything else
	 *            is unpacked
	 * @param assets
	 *            - asset manager to read the package from
	 */
	public void startCopyAndUnpack(String pathInAssets, File temp, File dest,
			OnUnpackProgressListener listener,
			File criticalFileToUnpackAsLast, AssetManager assets) {
		if (criticalFileToUnpackAsLast == null) {
			throw new IllegalArgumentException(
					"criticalFileToUnpackAsLast can't be null");
		}
		mListener = listener;
		mCriticalFileToUnpackAsLast = criticalFileToUnpackAsLast;
		mPathInAssets = pathInAssets;
		mAssets = new WeakReference<AssetManager>(assets);
		execute(temp, dest);
	}

	/**
	 * Runs on the main thread after a cancel, in place of onPostExecute, and reports the finish
	 * with isCanceled set to true.
	 */
	@Override
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onUnpackFinish(true);
		}
		mListener = null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mListener != null) {
			if (result) {
				mListener.onUnpackFinish(false);
			} else {
				mListener.onUnpackError(-1);
			}
		}
		mListener = null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mListener != null) {
			mListener.onUnpackProgress(values[0]);
		}
	}

	@Override
	protected Boolean doInBackground(File... params) {
		return mPathInAssets == null ? unpack(params)
				: unpackFromAssets(params);
	}

	private boolean unpackFromAssets(File... params) {
		File dest = params[1];
		File src = params[0];

		if (!dest.exists()) {
			boolean res = dest.mkdirs();
			if (!res) {
				Log.w(TAG, "Error creaing directory for unpacking");
				return false;
			}
		}
		ZipInputStream zin = null;
		ZipEntry entry = null;
		int i = 0;
		// In this path progress is measured against this fixed count instead of a counted number
		// of entries.
		mTotal = 2120;
		try {
			AssetManager assets = mAssets.get();

			InputStream assetIs = assets.open(mPathInAssets);
			zin = new ZipInputStream(assetIs);
			while ((entry = zin.getNextEntry()) != null) {
				Log.v(TAG, "unpackFromAssets: progress: %d of %d", i, mTotal);
				// Breaking out still runs the critical-file step below, but a cancelled AsyncTask
				// delivers onCancelled instead of onPostExecute, so that result is not reported.
				if (isCancelled()) {
					break;
				}
				i++;
				if (entry.isDirectory()) {
					boolean res = new File(dest, entry.getName()).mkdirs();
					if (!res) {
						//
					}
					postProgress(i);
					continue;
				}
				File parentFile = new File(dest, entry.getName())
						.getParentFile();

				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}

				File currentFile = new File(dest, entry.getName());
				File fileTemp = currentFile;

				// The match uses the file name only, ignoring case and folder, so any entry with
				// that name is written under the temp name.
				if (mCriticalFileToUnpackAsLast != null
						&& mCriticalFileToUnpackAsLast.getName()
								.equalsIgnoreCase(currentFile.getName())) {
					fileTemp = new File(currentFile.getParentFile(), String.format(
							TEMP_FILE_FORMAT, currentFile.getName()));
					Log.v(TAG,
							"doInBackground: saving critical file %s to %s",
							currentFile.getName(), fileTemp.getName());
				}

				// The input is left open because closing the ZipInputStream would end the loop;
				// only the output stream is closed.
				copy(zin, new BufferedOutputStream(new FileOutputStream(
						fileTemp), 8 * 1024), false);
				postProgress(i);
			}
			boolean success = true;
			if (mCriticalFileToUnpackAsLast != null) {
				// The temp file is looked up beside the critical file, so the matching entry must
				// sit at that same path under dest, or this step returns false.
				File temp = new File(
						mCriticalFileToUnpackAsLast.getParentFile(),
						String.format(TEMP_FILE_FORMAT,
								mCriticalFileToUnpackAsLast.getName()));
				if (!temp.exists()) {
					Log.w(TAG, "doInBackground: file %s does NOT exist",
							temp.getAbsolutePath());
					return false;
				}
				if (mCriticalFileToUnpackAsLast.exists()) {
					Log.w(TAG, "doInBackground: file %s already present",
							mCriticalFileToUnpackAsLast.getAbsolutePath());
					// An old copy is removed first because File.renameTo onto an existing target
					// is platform dependent.
					mCriticalFileToUnpackAsLast.delete();
				}

				success = temp.renameTo(mCriticalFileToUnpackAsLast);
				Log.v(TAG,
						"doInBackground: renaming back critical file %s to %s result=%b",
						temp.getName(), mCriticalFileToUnpackAsLast.getName(),
						success);
			}
			return success;

		} catch (Exception e) {
			Log.w(TAG, "doInBackground: ", e);
			return false;
		} finally {
			if (zin != null) try {zin.close();} catch (IOException e) {}
		}
	}

	/**
	 * Counts entries by reading the whole asset stream once; any IOException makes the count 0.
	 */
	private int calculateAssetEntries() {
		ZipInputStream zin = null;
		ZipEntry entry = null;
		int i = 0;
		AssetManager assets = mAssets.get();
		try {
			InputStream assetIs = assets.open(mPathInAssets);
			zin = new ZipInputStream(assetIs);
			while ((entry = zin.getNextEntry()) != null) {
				i++;
			}
		} catch (IOException e) {
			i = 0;
		} finally {
			if (zin != null) try {zin.close();} catch (IOException e) {}
		}
		return i;
	}

	/**
	 * Lists all entries first so mTotal is the exact count before extraction starts; an empty zip
	 * never calls postProgress, so the division there never sees zero.
	 */
	private boolean unpack(File... params) {

		File dest = params[1];
		File src = params[0];

		if (!dest.exists()) {
			boolean res = dest.mkdirs();
			if (!res) {
				Log.w(TAG, "Error creaing directory for unpacking");
				return false;
			}
		}

		int i = 0;
		ZipFile file = null;

		try {
			file = new ZipFile(src);
			ArrayList<? extends ZipEntry> list = Collections.list(file.entries());
			mTotal = list.size();
			// The trailing separator stops a sibling such as destX from passing the prefix test
			// meant for dest.
			String destPrefix = dest.getCanonicalPath() + File.separator;
			for (ZipEntry entry : list) {
				if (isCancelled()) {
					break;
				}
				i++;
				// entries resolving outside the destination folder are skipped
				if (!new File(dest, entry.getName()).getCanonicalPath()
						.startsWith(destPrefix)) {
					// For example an entry named ../x resolves to dest's parent and is skipped,
					// but it still counts toward progress.
					Log.w(TAG, "unpack: skipping entry %s", entry.getName());
					postProgress(i);
					continue;
				}
				if (entry.isDirectory()) {
					boolean res = new File(dest, entry.getName()).mkdirs();
					if (!res) {
						//
					}
					postProgress(i);
					continue;
				}
				File parentFile = new File(dest, entry.getName())
						.getParentFile();

				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}

				File currentFile = new File(dest, entry.getName());
				File fileTemp = currentFile;

				if (mCriticalFileToUnpackAsLast != null
						&& mCriticalFileToUnpackAsLast.getName()
								.equalsIgnoreCase(currentFile.getName())) {
					fileTemp = new File(currentFile.getParentFile(), String.format(
							TEMP_FILE_FORMAT, currentFile.getName()));
					Log.v(TAG,
							"doInBackground: saving critical file %s to %s",
							currentFile.getName(), fileTemp.getName());
				}

				// ZipFile hands out a separate stream per entry, so that stream can be closed
				// after each copy.
				copy(file.getInputStream(entry), new BufferedOutputStream(
						new FileOutputStream(fileTemp), 8 * 1024), true);
				postProgress(i);
			}
			boolean success = true;
			if (mCriticalFileToUnpackAsLast != null) {
				File temp = new File(
						mCriticalFileToUnpackAsLast.getParentFile(),
						String.format(TEMP_FILE_FORMAT,
								mCriticalFileToUnpackAsLast.getName()));
				if (!temp.exists()) {
					Log.w(TAG, "doInBackground: file %s does NOT exist",
							temp.getAbsolutePath());
					return false;
				}
				if (mCriticalFileToUnpackAsLast.exists()) {
					Log.w(TAG, "doInBackground: file %s already present",
							mCriticalFileToUnpackAsLast.getAbsolutePath());
					mCriticalFileToUnpackAsLast.delete();
				}

				success = temp.renameTo(mCriticalFileToUnpackAsLast);
				Log.v(TAG,
						"doInBackground: renaming back critical file %s to %s result=%b",
						temp.getName(), mCriticalFileToUnpackAsLast.getName(),
						success);
			}
			return success;

		} catch (Exception e) {
			Log.w(TAG, "doInBackground: ", e);
			return false;
		} finally {
			if (file != null) try {file.close();} catch (IOException e) {}
		}
	}

	private void postProgress(int current) {
		// With mTotal 250, entry 5 gives 500/250 = 2 percent and entry 6 also gives 2, so only the
		// first of them publishes.
		int p = (current * MAX_PROGRESS) / (mTotal);
		if (p != mProgress) {
			mProgress = p;
			publishProgress(mProgress);
		}
	}

	/**
	 * Reads in 1 KB chunks until end of stream and rethrows any IOException; the finally block
	 * always closes the output and closes the input only when asked.
	 */
	private void copy(InputStream in, OutputStream out,
			boolean closeInputWhenFinish) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			// close streams
			if (closeInputWhenFinish) {
				in.close();
			}
			out.close();
		}
	}
}
