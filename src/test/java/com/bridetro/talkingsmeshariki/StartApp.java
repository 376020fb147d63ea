/*
 * Walks the launcher through four timed stages and, after each, calls screen, which describes the
 * front activity in one printed line and saves a numbered PNG of it. scene() returns the main
 * activity only once its installation splash is hidden, so it serves both as a wait condition and
 * to decide which details the line adds. popup() and capture() share the rule that the first
 * dialog still showing is the one over the window. The shot counter ties each printed line to its
 * file name.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.host.AudioHost;
import com.bridetro.talkingsmeshariki.host.Launcher;
import com.bridetro.talkingsmeshariki.host.SurfaceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import standin.StandInServer;

/**
 * The start command (README): {@code mvn -q test -Dtest=StartApp}. Starts the app in Robolectric
 * as a device does: the stand-in server up, the launcher activity created, started, resumed and
 * shown; the first run installs the animation package and the app restarts into the scene. At
 * each step it prints which screen is up and saves a PNG of it under target/screens/.
 * Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceHost.class, AudioHost.Mic.class, AudioHost.Speaker.class})
public class StartApp {

    private final Launcher launcher = new Launcher();
    private int shot;

    @Test
    public void start() throws Exception {
        StandInServer.start();
        launcher.launch();
        screen("first run, installing");
        // runUntil's result is not checked here, so a wait that runs out does not stop the walk;
        // the next screen just shows how far it got.
        launcher.runUntil(() -> scene() != null, 60000);
        screen("installed and restarted, measuring the room's noise");
        launcher.runUntil(() -> scene().isSceneStarted(), 30000);
        // The extra 200 ms, and later 3 s, give the scene time past its start before each capture.
        launcher.run(200);
        screen("scene started");
        launcher.run(3000);
        screen("idle");
        launcher.close();
    }

    private static Dialog popup() {
        // getShownDialogs can hold dialogs that are no longer up, hence the isShowing check; null
        // when none is showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private TalkingSmesharikiActivity scene() {
        Activity front = launcher.front();
        // An activity that still shows the installation splash does not count as the scene yet.
        return front instanceof TalkingSmesharikiActivity && front.findViewById(R.id.installation_splash).getVisibility() != View.VISIBLE
                ? (TalkingSmesharikiActivity) front : null;
    }

    private void screen(String step) throws Exception {
        Activity front = launcher.front();
        // shot is incremented here, so the first line and file are number 1, saved as 01.png.
        StringBuilder line = new StringBuilder("screen ").append(++shot).append(" (").append(step).append("): ")
                .append(front.getClass().getSimpleName());
        if (front.findViewById(R.id.installation_splash).getVisibility() == View.VISIBLE) {
            line.append(", installation splash");
        }
        TalkingSmesharikiActivity scene = scene();
        if (scene != null) {
            line.append(", character on view_character");
            line.append(scene.isSceneStarted() ? ", scene started" : ", scene starting");
            // isShown is false when the view or any ancestor is hidden, so a panel inside a hidden
            // container reads as hidden.
            line.append(", panels ").append(shown(front, R.id.top_aux_buttons_container) ? "shown" : "hidden");
            ViewGroup toolbar = (ViewGroup) front.findViewById(R.id.bottom_aux_buttons_sub_container);
            List<Object> items = new ArrayList<Object>();
            // The toolbar items are listed by their view tags.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                items.add(toolbar.getChildAt(i).getTag());
            }
            line.append(", toolbar ").append(shown(front, R.id.bottom_aux_buttons_container) ? items : "hidden");
        }
        Dialog popup = popup();
        if (popup != null) {
            // The dialog's visible text, gathered with a space after each TextView and then
            // trimmed.
            line.append(", popup \"").append(text(popup.getWindow().getDecorView()).trim()).append('"');
        }
        File file = new File(screensDir(), String.format("%02d.png", shot));
        FileOutputStream out = new FileOutputStream(file);
        try {
            capture(front).compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println(line.append(" -> ").append(file));
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private static String text(View view) {
        // A hidden view and everything under it add nothing; a TextView is a leaf, and other views
        // contribute only through ViewGroup children.
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The activity's window and the popups over it, as the screen shows them. */
    private static Bitmap capture(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = popup();
        if (dialog != null) {
            View popup = dialog.getWindow().getDecorView();
            // Dims the window with black at alpha 0x80 (128 of 255), then centres the dialog: for
            // a 320 × 480 window and a 280 × 200 dialog the offset is (20, 140).
            canvas.drawARGB(0x80, 0, 0, 0);
            // save and restore undo the translation once the dialog is drawn.
            canvas.save();
            canvas.translate((bitmap.getWidth() - popup.getWidth()) / 2f, (bitmap.getHeight() - popup.getHeight()) / 2f);
            popup.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** target/screens of the build folder Robolectric's config names. */
    private static File screensDir() throws Exception {
        Properties config = new Properties();
        // Reads the properties resource on the test class path; its android_resource_apk entry
        // points into the build folder, and screens is created beside that file.
        InputStream in = StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties");
        try {
            config.load(in);
        } finally {
            in.close();
        }
        File dir = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "screens");
        // mkdirs returns false when the folder exists already, which is fine here.
        dir.mkdirs();
        return dir;
    }
}
