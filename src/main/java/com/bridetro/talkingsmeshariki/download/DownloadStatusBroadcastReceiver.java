/*
 * Turns download status broadcasts into typed callbacks: onReceive reads a status string and a
 * percentage from the intent and calls the matching abstract hook, which subclasses implement.
 * register must be called before any callback can arrive, and it is paired with unregister on the
 * same context.
 */
package com.bridetro.talkingsmeshariki.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Simple Broadcast Receiver for downloads, provides convenience (conversion)
 * methods.
 *
 */
public abstract class DownloadStatusBroadcastReceiver extends BroadcastReceiver {

    /**
     * Added as a category to the intent filter in register, so broadcasts that carry a different
     * category do not match this receiver.
     */
    private final String mTag;

    public DownloadStatusBroadcastReceiver(String tag) {
        mTag = tag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra("DownloadService.DOWNLOAD_STATUS_EXTRA");
        // Defaults to 0 when the extra is absent; only the two progress hooks receive it.
        int percent = intent.getIntExtra("DownloadService.DOWNLOAD_PROGRESS_EXTRA", 0);

        // The constant is compared first, so a missing or unknown status matches no branch and is
        // ignored.
        if ("status_downloading".equals(status)) {
            onDownloadProgress(percent);
        } else if ("status_unpacking".equals(status)) {
            onUnpackProgress(percent);
        } else if ("status_cancel".equals(status)) {
            onCancel();
        } else if ("status_error".equals(status)) {
            onError();
        } else if ("status_waiting".equals(status)) {
            onWait();
        } else if ("status_finish".equals(status)) {
            onFinish();
        }
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter("com.bridetro.talkingsmeshariki.download.DownloadService.ON_DOWNLOAD_STATUS");
        filter.addCategory(mTag);

        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    protected abstract void onCancel();

    protected abstract void onWait();

    protected abstract void onError();

    protected abstract void onFinish();

    protected abstract void onUnpackProgress(int percent);

    protected abstract void onDownloadProgress(int percent);

}
