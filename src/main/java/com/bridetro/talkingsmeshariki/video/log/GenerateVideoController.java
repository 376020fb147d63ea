/*
 * Connects a GenerateVideoTask to the screen. It registers itself as the task's listener, supplies
 * a non-cancelable progress dialog whose close button cancels the task, and forwards done and
 * cancel results to a GenerateVideoListener. getDialog must run before progress arrives, because
 * onProgress writes to the progress bar found there. Task failures reach this class as
 * cancellations, since the task cancels itself on error.
 */
package com.bridetro.talkingsmeshariki.video.log;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.dialog.CustomDialog;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.video.share.Share;

public class GenerateVideoController implements GenerateVideoTask.GenerateVideoTaskListener {

    private final static String TAG = GenerateVideoController.class.getSimpleName();

    public interface GenerateVideoListener {
        abstract public void onGenerateVideoDone(Share share);

        abstract public void onGenerateVideoCancel(Share share);

        abstract public void onGenerateVideoAbort(Share share);
    }

    private final GenerateVideoListener mListener;

    private final GenerateVideoTask mTask;
    private ProgressBar mProgressBar;

    public GenerateVideoController(GenerateVideoTask task, GenerateVideoListener listener) {
        mTask = task;
        mListener = listener;

        // The task holds a single listener, so this replaces any earlier one.
        mTask.setGenerateVideoTaskListener(this);

    }

    public Dialog getDialog(Context context) {

        Dialog dlg = new CustomDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dlg.setContentView(R.layout.generate_video_progress);
        // Not cancelable by back press; the close button is the way to stop generation.
        dlg.setCancelable(false);
        ImageButton closeButton = (ImageButton) dlg.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel(false) lets the current frame finish; the task checks isCancelled between
                // frames and then deletes the partial file.
                mTask.cancel(false);
            }
        });

        mProgressBar = (ProgressBar) dlg.findViewById(R.id.progress);

        return dlg;
    }

    public void start() {
        mTask.execute((Void) null);
    }

    @Override
    public void onCancel(Share share, String outputFile) {
        mListener.onGenerateVideoCancel(share);
    }

    @Override
    public void onDone(Share share, String outputFile) {
        mListener.onGenerateVideoDone(share);
    }

    @Override
    public void onProgress(int currentProgress, int maxProgress) {
        Log.v(TAG, "%d/%d", currentProgress, maxProgress);
        mProgressBar.setProgress(currentProgress);
        mProgressBar.setMax(maxProgress);
    }

}
