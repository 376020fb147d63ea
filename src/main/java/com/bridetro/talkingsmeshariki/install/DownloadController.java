/*
 * Drives one package install: a download into a temporary zip named after the tag, then unpacking
 * into the destination directory, with a state, last percentage and creation time for the owner to
 * poll. It listens to both its DownloadTask and its UnpackTask. A successful download finish
 * starts unpacking, and progress, errors and finishes from either task are passed to the
 * ProgressListener under the controller's tag. A controller started with waiting stays WAITING and
 * does not download until resume is called.
 */
package com.bridetro.talkingsmeshariki.install;

import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;

/**
 * Этот класс является диспетчером всех видов рабоут по загрузке и распаковке файлов с полученным Url.
 */
public class DownloadController implements DownloadTask.OnDownloadProgressListener, UnpackTask.OnUnpackProgressListener {
    private static final String TAG = DownloadControllerState.class.getSimpleName();
    public enum DownloadControllerState {
        IDLE, WAITING, DOWNLOADING, UNPACKING, ERROR
    }

    /**
     * Интерфейс этого класса должны реализовать классы-потребители.
     */
    public interface ProgressListener {
        void onProgress(String tag, DownloadControllerState state, int progress);
        void onError(String tag);
        void onFinish(String tag, boolean cancelled);
    }

    protected final File mTmpDir;
    protected final File mDstDir;
    private DownloadTask mDownloadTask;
    private UnpackTask mUnpackTask;
    protected final ProgressListener mListener;
    /**
     * Starts at IDLE, and start acts only from IDLE; the error callbacks move it to ERROR, and
     * nothing returns it to IDLE, so start never acts again on this instance.
     */
    protected DownloadControllerState mState = DownloadControllerState.IDLE;
    private String mUrlString;
    private File mTmpFile;
    protected final String mTag;
    protected int mProgress;
    private long mTime;

    public DownloadController(String tag, ProgressListener listener, File tmpDir, File dstDir) {
        mListener = listener;
        mTag = tag;
        mTmpDir = tmpDir;
        mDstDir = dstDir;
        mTime = System.currentTimeMillis();
    }

    /**
     * Builds the temporary path, so tag "bg" gives "bg.zip" inside mTmpDir. The DownloadTask it
     * creates authenticates, treats the URL as a package list to parse, and does not count an
     * existing complete file as already done.
     */
    public void start(String urlString, int screenWidth, int screenHeight,
                      boolean waitOtherComplete) {
        if (mState == DownloadControllerState.IDLE) {
            mTmpFile = new File(mTmpDir, String.format("%s.zip", mTag));
            mDownloadTask = new DownloadTask(screenWidth, screenHeight, false);
            mUrlString = urlString;
            // WAITING leaves the task unstarted; resume must follow this start, because it uses
            // the task and temporary file created here.
            if (waitOtherComplete) {
                mState = DownloadControllerState.WAITING;
            } else {
                mDownloadTask.startDownload(urlString, mTmpFile.getAbsolutePath(), this);
                mState = DownloadControllerState.DOWNLOADING;
            }
        }
    }

    /**
     * A DownloadTask is an AsyncTask, which can be executed only once, so this must be called once
     * per start with waiting and never after a direct start.
     */
    public void resume() {
        mState = DownloadControllerState.DOWNLOADING;
        mDownloadTask.startDownload(mUrlString, mTmpFile.getAbsolutePath(), this);
    }

    /**
     * For a running download the cancelled result comes back through onDownloadFinish(true), which
     * reports onFinish with cancelled set; the state is not changed here.
     */
    public void cancel() {
        if (mDownloadTask != null) {
            mDownloadTask.cancel();
        }
        if (mUnpackTask != null) {
            mUnpackTask.cancel(false);
        }
    }

    @Override
    public void onUnpackProgress(int progress) {
        Log.v(TAG, "Unpacking %s progress %d%%", mTag,  progress);
        mProgress = progress;
        mListener.onProgress(mTag, DownloadControllerState.UNPACKING, progress);
    }

    @Override
    public void onUnpackError(int cause) {
        // Dropping the task reference means a later cancel has nothing left to stop.
        mUnpackTask = null;
        mListener.onError(mTag);
        mState = DownloadControllerState.ERROR;
    }

    @Override
    public void onUnpackFinish(boolean cancelled) {
        // The temporary zip is deleted only after a successful unpack, so after a cancel it stays
        // in mTmpDir.
        if (!cancelled) {
            mTmpFile.delete();
            mListener.onFinish(mTag, false);
            Log.v(TAG, "Unpacking %s complete", mTag);
        } else {
            Log.v(TAG, "Unpacking %s cancelled", mTag);
            mListener.onFinish(mTag, true);
        }
        mUnpackTask = null;
    }

    @Override
    public void onDownloadProgress(int progress) {
        Log.v(TAG, "Downloading %s progress %d%%", mTag, progress);
        mProgress = progress;
        mListener.onProgress(mTag, DownloadControllerState.DOWNLOADING, progress);
    }

    @Override
    public void onDownloadError(int cause) {
        Log.v(TAG, "OnDownloadError %s", mTag);
        mListener.onError(mTag);
        mState = DownloadControllerState.ERROR;
        // Clears both tasks so that cancel after an error has nothing to stop.
        mDownloadTask = null;
        mUnpackTask = null;
    }

    @Override
    public void onDownloadFinish(boolean cancelled) {
        // A finished download passes the same temporary zip to a new UnpackTask, and from then on
        // mProgress holds unpack percentages instead of download ones.
        mDownloadTask = null;
        if (!cancelled) {
            Log.v(TAG, "Downloading %s finished", mTag);
            mUnpackTask = new UnpackTask();
            mUnpackTask.startUnpacking(mTmpFile, mDstDir, this);
            mState = DownloadControllerState.UNPACKING;
        } else {
            mListener.onFinish(mTag, true);
        }
    }

    public DownloadControllerState getState() {
        return mState;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Milliseconds since the epoch at which this controller was constructed.
     */
    public long getTime() {
        return mTime;
    }
}
