/*
 * Sets up app-wide services when the process starts. It opens a BugSenseHandler session with the
 * test key in debuggable builds and the regular key otherwise. It registers a DebugReceiver only
 * in debuggable builds and starts the StatisticsManager singleton, which logs an app start.
 * onTerminate closes the session and unregisters the debug receiver if one was made.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Application;

import com.bridetro.talkingsmeshariki.debug.DebugReceiver;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.youtube.util.ApplicationUtils;
import com.bugsense.trace.BugSenseHandler;

public class TalkingSmesharikiApplication extends Application {

    private static final String TAG = TalkingSmesharikiApplication.class.getSimpleName();
    private DebugReceiver debugReceiver = null;

    @Override
    public void onCreate() {
	Log.v(TAG, "onCreate");
	final ApplicationUtils applicationUtils = new ApplicationUtils(this);
        BugSenseHandler.initAndStartSession(this,
                applicationUtils.isDebuggable() ? getString(R.string.test_bugsense_key) : getString(R.string.bugsense_key));

	if (applicationUtils.isDebuggable()) {
	    debugReceiver = new DebugReceiver();
	    debugReceiver.register(this);
	}

	StatisticsManager.getInstance(this).start();
	StatisticsManager.getInstance(this).logAppStarted();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
	Log.v(TAG, "onTerminate");
        BugSenseHandler.closeSession(this);
	// debugReceiver stays null in non-debuggable builds, so there is nothing to unregister.
	if (debugReceiver != null) {
	    debugReceiver.unRegister(this);
	}
        super.onTerminate();
    }
	
}
