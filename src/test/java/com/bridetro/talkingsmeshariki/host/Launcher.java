package com.bridetro.talkingsmeshariki.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Host harness: what the device's launcher and activity manager do, which Robolectric only
 * records. {@link #launch} starts the app's launcher activity as a tap on its icon does (create,
 * start, resume, shown, window focus). {@link #runUntil} then lets the device run: the main
 * looper's clock moves with real time (background threads work in real time), started services
 * are delivered ({@link ServicePump}), and when the activity in front finishes, the activity it
 * started takes its place and the finished one is stopped and destroyed. Each Launcher is a new
 * app process: Robolectric keeps static fields from test to test, so it drops the app's lazily
 * made singletons, which a new process starts without, and ends the activity the previous test
 * left running, whose threads would otherwise go on.
 */
public final class Launcher {

    /**
     * Each pair is a class name and its static field. Classes missing from the build are skipped.
     */
    private static final String[][] SINGLETONS = {
            {"com.bridetro.talkingsmeshariki.install.InstallationManager", "sInstance"},
            {"com.bridetro.talkingsmeshariki.skins.SkinsManager", "sInstance"},
            {"com.bridetro.talkingsmeshariki.statistics.StatisticsManager", "sInstance"},
            {"com.bridetro.talkingsmeshariki.sounds.InternalSoundPlayer", "mInstance"},
            {"com.bridetro.talkingsmeshariki.purchases.ProductManager", "sInstance"},
            {"com.bridetro.talkingsmeshariki.purchases.MonetizationManager", "sInstance"},
            {"net.wellevo.lib.asynchttptask.AsyncHttpTaskManager", "instance"},
    };

    /** The last process started; its activity is gone when the next one starts. */
    private static Launcher sRunning;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServicePump services = new ServicePump();
    private ActivityController<? extends Activity> front;
    private long lastTick;

    public Launcher() {
        // A destroyed activity is left alone, so it is never destroyed twice.
        if (sRunning != null && sRunning.front != null && !sRunning.front.get().isDestroyed()) {
            try {
                sRunning.front.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a test left it half way; its threads are what matters
            }
        }
        sRunning = this;
        // With the fields cleared, the next getInstance builds each singleton against this test's
        // application.
        for (String[] singleton : SINGLETONS) {
            try {
                ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
            } catch (ClassNotFoundException e) {
                // not in this build
            }
        }
    }

    /** Starts the launcher activity of the app's manifest. */
    public Activity launch() {
        // This is null when the manifest declares no main launcher activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        show(intent);
        return front.get();
    }

    public Activity front() {
        return front.get();
    }

    public ActivityController<? extends Activity> controller() {
        return front;
    }

    public ServicePump services() {
        return services;
    }

    /** Runs the device until the condition holds; false after the timeout. */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Restarting the clock here keeps time spent between calls from being replayed on the
        // looper in one jump.
        lastTick = System.currentTimeMillis();
        while (true) {
            tick();
            // The condition is checked only after a tick, so at least one tick runs even with a
            // zero timeout.
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Runs the device for a while. */
    public void run(long ms) throws Exception {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    /** The user leaves the app for good: the activity in front is paused, stopped, destroyed. */
    public void close() throws Exception {
        if (front != null && !front.get().isDestroyed()) {
            front.pause().stop().destroy();
        }
        run(500);
    }

    private void tick() {
        // Services are pumped before and after the looper runs, so starts made by looper tasks are
        // delivered in the same tick.
        services.pump();
        long now = System.currentTimeMillis();
        // The step is at least 1 ms, so the looper moves even when no wall time has passed. For
        // example, 37 ms since the last tick runs the work due within those 37 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastTick)));
        lastTick = now;
        services.pump();
        // launch must have run first; front is null until then.
        if (front.get().isFinishing()) {
            Intent next = shadowOf(app).getNextStartedActivity();
            ActivityController<? extends Activity> finished = front;
            // The finished activity is paused before its successor is shown, then stopped and
            // destroyed after it, which is the order of a device handover.
            finished.pause();
            if (next != null) {
                show(next);
            }
            finished.stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) {
        Class<? extends Activity> activityClass;
        try {
            // The intent needs an explicit component. An intent without one throws here.
            activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        front = Robolectric.buildActivity(activityClass, intent);
        // This is the lifecycle a tap on the launcher icon drives, ending with window focus.
        front.create().start().postCreate(null).resume().postResume().visible().windowFocusChanged(true);
        // Work posted from onCreate to onResume runs before the caller sees the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
