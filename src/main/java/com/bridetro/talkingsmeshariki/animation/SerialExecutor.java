/*
 * Runs a Looper on its own thread and exposes its Handler for posting work. init starts the thread
 * and blocks until run has set the handler through the overridable createHandler. quit puts a
 * looper quit at the front of the queue, so messages still pending are not handled.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SerialExecutor extends Thread {

    protected Handler handler;

    private String TAG = SerialExecutor.class.getSimpleName();

    public SerialExecutor(String threadName) {
        super(threadName);
    }

    public void init() {
        start();
        synchronized (this) {
            try {
                // the looper thread may already have signalled before we started waiting
                while (handler == null) {
                    wait();
                }
            } catch (InterruptedException ignore) {
                Log.w(TAG, "unable to wait looper");
            }
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = createHandler();
        // Notifying under the lock after the handler is set wakes init, which waits on the same
        // object.
        synchronized (this) {
            notify();
        }
        Looper.loop();
    }

    /**
     * Does nothing before the handler exists.
     */
    public void quit() {
        if (handler != null) {
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
        }
    }

    protected Handler createHandler() {
        return new Handler();
    }
}
