/*
 * Downloads the image of one video item in the background and saves it as screenshot.jpg in a
 * folder named by the item's id under a cache folder. doInBackground builds the URL from the
 * item's image URL, checks that the id folder stays inside the cache folder, and fetches the image
 * over HTTP. It records the file's absolute path on the item after a 200 response once the copy
 * returns. onPostExecute then calls onResult when the item has a local path and onError otherwise,
 * passing the same item either way.
 */
package com.bridetro.youtube.video;

import android.os.AsyncTask;

import com.bridetro.youtube.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<VideoItem, Void, VideoItem> {

    public interface ImageDownloadTaskListener {

        void onResult(VideoItem item);

        void onError(VideoItem item);

    }

    private static final String TAG = ImageDownloadTask.class.getSimpleName();

    private static final String SCREEN_SHOT_JPG = "screenshot.jpg";

    private ImageDownloadTaskListener mListener;

    private File mCacheFolder;

    /**
     * The listener may be null, in which case onPostExecute reports nothing.
     */
    public ImageDownloadTask(ImageDownloadTaskListener listener, File cacheFolder) {
        mListener = listener;
        mCacheFolder = cacheFolder;
    }

    @Override
    protected void onPostExecute(VideoItem result) {
        // Success is judged only by whether the item carries a local path, not by any separate
        // flag from doInBackground.
        if (result.getImageLocalPath() != null) {
            if (mListener != null) {
                mListener.onResult(result);
            }
        } else {
            if (mListener != null) {
                mListener.onError(result);
            }
        }
    }

    @Override
    protected VideoItem doInBackground(VideoItem... args) {
        // should download image for VideoItem (args[0])
        VideoItem item = args[0];

        // construct url
        URL url = null;
        // A null or malformed image URL leaves url null. The folder is still created, but no
        // download happens and the item comes back without a path.
        final String strUrl = item.getImageUrl();
        if (strUrl != null) {
            try {
                url = new URL(strUrl);
            } catch (MalformedURLException e) {
                Log.w(TAG, "unable to construct URL", e);
            }
        }

        //construct destination
        File dstfolder = new File(mCacheFolder, item.getId());
        // Without this check, an id such as "../x" would resolve outside mCacheFolder.
        if (!isWithinFolder(mCacheFolder, dstfolder)) {
            Log.w(TAG, "image folder is outside of the cache folder");
            return item;
        }
        // The mkdirs result is not checked. If the folder cannot be made, opening the output file
        // throws an IOException, which is caught below.
        dstfolder.mkdirs();

        final File dstFile = new File(dstfolder, SCREEN_SHOT_JPG);

        HttpURLConnection connection = null;
        //download
        if (url != null) {
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Only a 200 response is saved. Any other code leaves no new file and no path.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // downloading the file
                    copy(new BufferedInputStream(connection.getInputStream()), new BufferedOutputStream(
                            new FileOutputStream(dstFile)));
                    item.setImageLocalPath(dstFile.getAbsolutePath());
                }
            } catch (IOException e) {
                Log.w(TAG, "Unable to download image", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        return item;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and a null base stands for
     * the current directory. A separator is appended before the prefix test so a sibling does not
     * match. For example, base /cache with target /cache/abc gives prefix /cache/ and true, while
     * /cache2 fails the test. An IOException while resolving a path counts as outside.
     */
    private static boolean isWithinFolder(File base, File target) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (targetPath.equals(basePath)) {
                return true;
            }
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies in 10 KB chunks until end of stream or cancellation, and closes both streams in
     * finally even when an error occurs. After a cancel it returns normally, leaving whatever
     * bytes were already written.
     */
    private final void copy(InputStream in, OutputStream out) throws IOException {
            try {
                byte[] buffer = new byte[10240];
                int len;
                while ((len = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, len);
                    if (isCancelled()) {
                        break;
                    }
                }
            } finally {
                in.close();
                out.close();
            }
    }

}
