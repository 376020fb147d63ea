package com.bridetro.talkingsmeshariki.video.log;

import android.content.Context;
import android.os.AsyncTask;

import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.video.share.Share;

/**
 * Builds the video in native code on a background thread; callbacks reach the listener on the UI
 * thread.
 */
public class GenerateVideoTask extends AsyncTask<Void, Integer, Void> {

    private final static String TAG = GenerateVideoTask.class.getSimpleName();

    public interface GenerateVideoTaskListener {

        public void onProgress(int currentProgress, int maxProgress);

        public void onDone(Share share, String outputFile);

        public void onCancel(Share share, String outputFile);
    }

    private int mProgress;
    private final int mMaxProgress;

    private final Share mShare;
    private final VideoFragment[] mVideoFragments;
    private final String mOutputPath;
    private GenerateVideoTaskListener mListener;
    private final Context mContext;
    private final int mWidth;
    private final int mHeight;
    private final String mSplashPath;

    public GenerateVideoTask(Context context, int width, int height, Share share,
            VideoFragment[] videoFragments, String splashPath, String outputPath) {
        mContext = context;
        mWidth = width;
        mHeight = height;
        mShare = share;
        mVideoFragments = videoFragments;
        mOutputPath = outputPath;
        // The maximum is the total of raw frame counts, without the halving applied by
        // FramesLog.getFramesCount.
        mMaxProgress = getMaxProgress(mVideoFragments);
        mSplashPath = splashPath;

    }

    private int getMaxProgress(VideoFragment[] videoFragments) {
        int max = 0;
        for (VideoFragment videoFragment : videoFragments) {
            max += videoFragment.getFramesCount();
        }
        return max;
    }

    @Override
    protected void onCancelled() {
        Log.v(TAG, "onCancel");
        if (mListener != null) {
            mListener.onCancel(mShare, mOutputPath);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.v(TAG, "onPostExecute");
        if (mListener != null) {
            mListener.onDone(mShare, mOutputPath);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.v(TAG, "onProgressUpdate");
        if (mListener != null) {
            mListener.onProgress(mProgress, mMaxProgress);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The native result is ignored; completion is reported as done either way unless
        // cancelled.
        generateVideo(mVideoFragments, mContext, mWidth, mHeight, mSplashPath, mOutputPath);
        return null;
    }

    private native int generateVideo(VideoFragment[] videoFragments, Context context, int width,
            int height, String splash_path, String outputPath);

    public void setGenerateVideoTaskListener(GenerateVideoTaskListener listener) {
        mListener = listener;
    }

    /**
     * Meant to be called from the background work once per frame; each call posts an update to the
     * UI thread.
     */
    public void incrementProgress() {
        mProgress++;
        publishProgress(mProgress);
    }

}
