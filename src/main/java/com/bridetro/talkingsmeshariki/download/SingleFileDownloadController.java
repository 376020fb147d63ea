/*
 * Downloads one URL straight to a target file through a DownloadTask that calls back into this
 * controller, and forwards progress, errors and completion to the listener under this controller's
 * tag. start acts only from IDLE and can park the download in WAITING; resume then launches the
 * task that start built.
 */
package com.bridetro.talkingsmeshariki.download;

import com.bridetro.talkingsmeshariki.install.DownloadController;
import com.bridetro.talkingsmeshariki.install.DownloadTask;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;

/**
 * Very, very dumb controller for downloading a file (instead of un-tar'ing
 * packages)
 *
 */
public class SingleFileDownloadController extends DownloadController {

    private static final String TAG = SingleFileDownloadController.class.getSimpleName();

    private String mUrlString;

    private final File mTargetFile;

    private DownloadTask mDownloadTask;

    private final String mTitle;

    public SingleFileDownloadController(String tag, DownloadService listener,
                                        File targetFile, String title) {
        // Both directories are passed as null; the download is written directly to mTargetFile
        // instead.
        super(tag, listener, null, null);

        mTargetFile = targetFile;
        mTitle = title;
    }

    @Override
    public void start(String urlString, int width, int height, boolean mustBePaused) {
        if (mState == DownloadControllerState.IDLE) {
            // The task is built even for a paused start, and resume reuses it together with the
            // stored URL.
            mDownloadTask = new DownloadTask(width, height, false, false, false);
            mUrlString = urlString;

            if (mustBePaused) {
                mState = DownloadControllerState.WAITING;
            } else {
                mDownloadTask.startDownload(urlString,
                        mTargetFile.getAbsolutePath(), this);
                mState = DownloadControllerState.DOWNLOADING;
            }
        }
    }

    @Override
    public void resume() {
        // Requires a prior start, since the task and the URL come from it; after a finish or an
        // error the task is null.
        mState = DownloadControllerState.DOWNLOADING;
        mDownloadTask.startDownload(mUrlString,
                mTargetFile.getAbsolutePath(), this);
    }

    @Override
    public void cancel() {
        // Does nothing when no task exists, which is before start or after the task has reported a
        // finish or an error.
        if (mDownloadTask != null) {
            mDownloadTask.cancel();
        }
    }

    @Override
    public void onDownloadProgress(int percent) {
        Log.v(TAG, "Downloading %s progress %d%%", mTag, percent);

        mProgress = percent;
        mListener.onProgress(mTag, DownloadControllerState.DOWNLOADING, percent);
    }

    @Override
    public void onDownloadError(int errorCode) {
        Log.v(TAG, "OnDownloadError %s", mTag);
        mListener.onError(mTag);
        mDownloadTask = null;
    }

    @Override
    public void onDownloadFinish(boolean isCanceled) {

        // Clearing the task here turns any later cancel into a no-op.
        mDownloadTask = null;
        if (!isCanceled) {
            Log.v(TAG, "Downloading %s finished", mTag);

            mListener.onFinish(mTag, false);
        } else {
            mListener.onFinish(mTag, true);
        }
    }

    public String getTitle() {
        return mTitle;
    }
}
