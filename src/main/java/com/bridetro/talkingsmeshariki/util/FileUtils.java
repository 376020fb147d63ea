/*
 * Builds video file paths in app-private temp storage and in a gallery folder on external storage,
 * and copies, checks and deletes those files. copyToGallery takes the source file's name, builds
 * the gallery path from it and copies the bytes across.
 */
package com.bridetro.talkingsmeshariki.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.bridetro.talkingsmeshariki.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	private static final String TAG = FileUtils.class.getSimpleName();
	
	private static final String TMP_DIR = "tmp";
	/**
	 * All three time fields read one timestamp argument, giving the date and then hour and minute;
	 * two calls in the same minute therefore give the same name.
	 */
	private static final String OUTPUT_VIDEO_PATH_FORMAT = "%1$tF_%1$tH%1$tM.mp4";
	
	public static String getTempVideoPath(Context applicationContext) {
		String fileName = String.format(OUTPUT_VIDEO_PATH_FORMAT, System.currentTimeMillis());
		// Only a path is built; no file is created here.
		File file = new File(applicationContext.getExternalFilesDir(TMP_DIR), fileName);
		return file.getAbsolutePath();
	}
	
	public static String getGalleryVideoPath(Context applicationContext, String fileName) {
		// The folder name comes from a string resource and sits directly under the external
		// storage root.
		File result = new File(Environment.getExternalStorageDirectory(),  applicationContext.getString(R.string.name_of_folder_to_save_videos_to) + File.separator + fileName);
		return result.getAbsolutePath();
	}
	
	public static void copyToGallery(Context applicationContext, String videoPath) {
		Log.i(TAG, "Copying file [%s] to gallery", videoPath);
		File inputVideoFile = new File(videoPath);
		// The gallery copy keeps the source file's name.
		String outputVideoPath = getGalleryVideoPath(applicationContext.getApplicationContext(), inputVideoFile.getName());
		try {
			copy(videoPath, outputVideoPath);
		} catch (IOException e) {
			Log.e(TAG, "Error while copying to gallery", e);
		}
	}

	/**
	 * Closes streamFrom itself, also when an exception is thrown. The output is overwritten.
	 */
	public static void copy(InputStream streamFrom, String pathTo) throws IOException {
		Log.d(TAG, "Copying stream to -> [%s]", pathTo);
		File fileTo = new File(pathTo);	
		// Creates any missing parent folders before the output is opened; the mkdirs result is not
		// checked.
		fileTo.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(pathTo);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = streamFrom.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			streamFrom.close();
			if (out != null) {
				out.close();
			}
		}
	}
	
	public static void copy(String pathFrom, String pathTo) throws IOException {
		Log.d(TAG, "Copying file [%s] -> [%s]", pathFrom, pathTo);
		File fileTo = new File(pathTo);	
		fileTo.getParentFile().mkdirs();
		// Opened before the try, so a missing source throws before any output file is created.
		InputStream in = new FileInputStream(pathFrom);
		OutputStream out = null;
		try {
			out = new FileOutputStream(pathTo);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	public static boolean galleryFileExists(Context applicationContext, String filename) {
		return isFileExistNonEmpty(getGalleryVideoPath(applicationContext.getApplicationContext(), filename));
	}

	public static boolean isFileExistNonEmpty(String outputVideoPath) {
		if (!TextUtils.isEmpty(outputVideoPath)) {
			File f = new File(outputVideoPath);
			// An existing but zero-length file counts as absent.
			return (f.exists() && (f.length() > 0));
		}
		else {
			return false;
		}
	}
	
	public static void delete(String videoPath) {
		if (!StringUtils.isEmpty(videoPath)) {
			File file = new File(videoPath);
			// Null or empty paths are skipped, and the result of delete is ignored.
			file.delete();
		}
	}
}
