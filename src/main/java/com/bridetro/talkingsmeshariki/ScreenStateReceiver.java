/*
 * Pauses and resumes a SceneController as the screen turns off and on, once register() has added
 * it for those two broadcasts. A screen-off event always pauses. A screen-on event resumes only
 * when the activity has window focus. Otherwise it pauses, and only after setSceneStarted(true).
 * Until setSceneController is called, both events are only logged, though the unlocked flag is
 * still updated.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridetro.talkingsmeshariki.util.Log;

public class ScreenStateReceiver extends BroadcastReceiver {

    private static final String TAG = ScreenStateReceiver.class.getSimpleName();
    private final IntentFilter mIntentFilter;
    /**
     * Follows screen broadcasts only: true at construction and after screen-on, false after
     * screen-off.
     */
    private boolean mIsUnlocked = true;
    private final Activity mActivity;
    private SceneController mSceneController;
    private boolean mSceneStarted;
    
    public ScreenStateReceiver(Activity activity) {
	if (activity == null) {
	    throw new IllegalArgumentException("acivity can't be null");
	}
	mActivity = activity;

	mIntentFilter = new IntentFilter();
	mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
	mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
    }

    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive: intent=%s", intent);
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            handleScreenOff();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            handleScreenOn();
        }
    }

    private void handleScreenOn() {
	Log.v(TAG, "handleScreenOn");
        mIsUnlocked = true;
        if (mSceneController == null) {
            Log.w(TAG, "handleScreenOn: mSceneController null!!!");
        } else {
            // Without window focus the scene is never resumed here, and it is paused only once the
            // scene has been marked as started.
            if (mActivity.hasWindowFocus()) {
                mSceneController.resume();
            } else {
                if (mSceneStarted) {
                    mSceneController.pause();
                }
            }
        }
    }

    private void handleScreenOff() {
	Log.v(TAG, "handleScreenOff");
        mIsUnlocked = false;
        if (mSceneController == null) {
            Log.w(TAG, "handleScreenOff: mSceneController null!!!");
        } else {
            mSceneController.pause();
        }
    }

    public void register() {
	Log.v(TAG, "register");
	mActivity.registerReceiver(this, mIntentFilter);
    }

    public void unRegister() {
        Log.v(TAG, "unRegister");
	// unregisterReceiver throws when the receiver is not registered; the exception is logged and
	// not propagated, so unRegister can be called more than once.
	try {
	    mActivity.unregisterReceiver(this);
	} catch (Exception e) {
	    Log.w(TAG, "unRegister", e);
	}
    }

    public void setSceneController(SceneController sceneController) {
        mSceneController = sceneController;
    }

    public void setSceneStarted(boolean sceneStarted) {
        mSceneStarted = sceneStarted;
    }

    public boolean isUnlocked() {
        return mIsUnlocked;
    }
    
}
