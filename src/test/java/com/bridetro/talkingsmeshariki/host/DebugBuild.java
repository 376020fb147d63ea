package com.bridetro.talkingsmeshariki.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import com.bridetro.talkingsmeshariki.TalkingSmesharikiApplication;

/**
 * Host harness: the app as a debug build's packaging makes it, marked debuggable
 * ({@code FLAG_DEBUGGABLE}) before the process starts; the Application's own onCreate then runs.
 * Use with {@code @Config(application = DebugBuild.class)}.
 */
public class DebugBuild extends TalkingSmesharikiApplication {

    @Override
    public void onCreate() {
        // Both the context's ApplicationInfo and the package manager's copy are marked, so code
        // that reads either one sees a debuggable build. This is done before super.onCreate so the
        // app's own startup already sees it.
        getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.flags
                |= ApplicationInfo.FLAG_DEBUGGABLE;
        super.onCreate();
    }
}
