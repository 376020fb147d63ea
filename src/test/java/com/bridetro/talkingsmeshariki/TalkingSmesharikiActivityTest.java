/*
 * Runs the whole app through Launcher from a first start, with the server from StandInServer
 * answering its downloads and AudioHost supplying speech, and checks what the character's surface
 * shows. Each animation is recognised by the background colour of its frames, read from the
 * SurfaceHost shadow's bitmap at (5, 5) and compared with near, which allows a small difference
 * per channel. awaitScene keeps activity pointing at the front activity and gathers every sampled
 * colour into seen while it waits, so tests can ask whether an animation was shown at all. Tests
 * then touch regions, use the toolbar and shop, pause, recreate, download utensils and skins, and
 * record speech, asserting on colours, frame counts, fragments and dialogs.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bridetro.animation.FrameLogController;
import com.bridetro.talkingsmeshariki.dialog.InstallationDialogFragment;
import com.bridetro.talkingsmeshariki.download.DownloadService;
import com.bridetro.talkingsmeshariki.host.AudioHost;
import com.bridetro.talkingsmeshariki.host.Launcher;
import com.bridetro.talkingsmeshariki.host.SurfaceHost;
import com.bridetro.talkingsmeshariki.install.InstallationManager;
import com.bridetro.talkingsmeshariki.install.InstallationManager.InstallationState;
import com.bridetro.talkingsmeshariki.magazine.AnimationSelectionFragment;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.video.log.VideoFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceHost.class, AudioHost.Mic.class, AudioHost.Speaker.class})
public class TalkingSmesharikiActivityTest {

    // Background colours of the stand-in package's frames, one per animation.
    private static final int IDLE = 0x4a90d8;
    private static final int HELLO = 0xe8c547;
    private static final int POKE = 0xf0893e;
    private static final int TICKLE = 0xdf5ca2;
    private static final int WAVE = 0x8e6cca;
    private static final int DANCE = 0xda534f;
    private static final int HAT = 0x27408b;
    private static final int WINTER_CAP = 0x9fd4ff;

    // Launcher owns the activity controller; every test closes it in tearDown.
    private final Launcher launcher = new Launcher();
    // Reassigned by watch on every check, so after a restart it refers to the new instance.
    private TalkingSmesharikiActivity activity;
    // Insertion order is kept, so a failure message lists the colours in the order they first
    // appeared.
    private final Set<Integer> seen = new LinkedHashSet<Integer>();

    @Before
    public void setUp() {
        StandInServer.start();
        AudioHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        launcher.close();
    }

    @Test
    public void firstStartInstallsThenShowsTheCharacterAndItsPanels() throws Exception {
        Activity installing = launcher.launch();
        // The first launch opens on the installation splash.
        assertTrue(installing.findViewById(R.id.installation_splash).isShown());

        awaitScene();
        assertTrue(seen.toString(), seen(HELLO));
        // The scene comes up in a different activity instance from the one that installed.
        assertNotSame(installing, activity);
        assertFalse(activity.findViewById(R.id.installation_splash).isShown());
        assertTrue(activity.findViewById(R.id.top_aux_buttons_container).isShown());
        assertTrue(activity.findViewById(R.id.magazine_button).isShown());
        assertTrue(activity.findViewById(R.id.bottom_aux_buttons_container).isShown());
        // Two toolbar items, the wave and dance ones used by the later tests.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.bottom_aux_buttons_sub_container)).getChildCount());
    }

    @Test
    public void aTapPlaysTheRegionsAnimationAndATickleItsOwn() throws Exception {
        startScene();
        // touch moves in thirds, so equal start and end points make a tap.
        touch(160, 150, 160, 150); // head
        assertTrue(shows(POKE));
        assertTrue(shows(IDLE));
        touch(160, 300, 220, 300); // a short fling on the belly
        // From x 160 to 220 at y 300: moves at 180 and 200, then the up at 220 after 60 ms.
        assertTrue(shows(TICKLE));
    }

    @Test
    public void aTapOutsideEveryRegionPlaysNothing() throws Exception {
        startScene();
        touch(10, 10, 10, 10);
        // assertFalse on the wait: for 2 s the corner never leaves the idle colour.
        assertFalse(launcher.runUntil(() -> !near(colour(5, 5), IDLE), 2000));
    }

    @Test
    public void anOwnedAnimationPlaysFromTheToolbar() throws Exception {
        startScene();
        toolbarButton("wave").performClick();
        assertTrue(shows(WAVE));
    }

    @Test
    public void aLockedAnimationOpensItsPurchasePageThenPlaysOnceBoughtAndDownloaded() throws Exception {
        startScene();
        toolbarButton("dance").performClick();
        // Within 1 s the dance colour must not appear, since the animation is locked.
        assertFalse(launcher.runUntil(() -> near(colour(5, 5), DANCE), 1000));
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof AnimationSelectionFragment);
        // the page shows the preview playing on the character's surface under it
        assertTrue(launcher.runUntil(() -> surface().getPostedFrames() > 0 && near(onScreen(160, 240), colour(160, 240)), 3000));

        // click first runs 300 ms, so each button is pressed after the page has settled.
        click(page, R.id.purchase_button);
        click(page, R.id.download_button);
        // Waits up to 20 s for the downloaded dance to count as installed.
        assertTrue(launcher.runUntil(() -> new com.bridetro.talkingsmeshariki.animation.auxanimation.AuxAnimationManager(activity).isInstalled("dance"), 20000));
        click(page, R.id.close_button);
        // Gives the page's close 500 ms to finish before the toolbar is used again.
        launcher.run(500);
        toolbarButton("dance").performClick();
        assertTrue(shows(DANCE));
    }

    @Test
    public void theInstallationErrorStaysUpWhenTheActivityIsRecreated() throws Exception {
        // a broken partial package, which the installation resumes and fails on
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "animations.zip"))) {
            // Written to the external files directory before the first launch, so the file is
            // there when the installation starts.
            out.write(new byte[1000]);
        }
        launcher.launch();
        assertTrue(launcher.runUntil(() -> InstallationManager.getInstance(launcher.front()).getInstallationState() == InstallationState.ERROR, 20000));
        launcher.run(300);
        // Recreating discards the activity; the error dialog must come back in the new one, found
        // by its tag.
        launcher.controller().recreate();
        launcher.run(300);
        DialogFragment dialog = (DialogFragment) ((TalkingSmesharikiActivity) launcher.front()).getSupportFragmentManager()
                .findFragmentByTag(InstallationDialogFragment.TAG);
        // Reads the message view inside the dialog's window, so the text actually shown is what
        // gets checked.
        assertEquals(launcher.front().getString(R.string.installation_error_message),
                ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theShopGivesWayToTheSceneWhenTheActivityIsRecreated() throws Exception {
        startScene();
        toolbarButton("dance").performClick();
        // Leaves 300 ms for the product page to open before its buttons are pressed.
        launcher.run(300);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        click(page, R.id.purchase_button);
        click(page, R.id.download_button);
        drag(page); // which stops the preview
        recreate(); // the animation page with its previews, its download running
        // the page's bitmap thread ended with its view
        assertTrue(launcher.runUntil(() -> !Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("bitmap load thread")), 2000));

        // Then the shop: the grid's second product is opened and closed before the second
        // recreation.
        activity.findViewById(R.id.magazine_button).performClick();
        launcher.run(100);
        GridView grid = (GridView) activity.findViewById(R.id.product_grid);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        launcher.run(100);
        activity.findViewById(R.id.close_button).performClick();
        launcher.run(100);
        recreate(); // the shop's grid, and the panel of the product page seen
    }

    @Test
    public void theAnimationPreviewPlaysAgainAfterADragCancelledWhileAway() throws Exception {
        startScene();
        toolbarButton("dance").performClick();
        launcher.run(300);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The returned down time is reused, so the cancel belongs to the same gesture.
        long down = drag(page);
        // the screen goes off under the finger: the app pauses and the touch is cancelled
        launcher.controller().pause();
        page.getView().findViewById(R.id.product_preview).dispatchTouchEvent(
                MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_CANCEL, 100, 100, 0));
        launcher.controller().resume();
        int posted = surface().getPostedFrames();
        // After resume the preview must post new frames within 3 s.
        assertTrue(launcher.runUntil(() -> surface().getPostedFrames() > posted, 3000));
    }

    @Test
    public void theSceneHoldsWhileCoveredOrAwayAndGoesOnAfter() throws Exception {
        startScene();
        // The pause and the lost focus come together; resume with regained focus undoes both.
        launcher.controller().pause().windowFocusChanged(false);
        assertTrue(still());
        launcher.controller().resume().windowFocusChanged(true);
        assertFalse(still());

        // Screen off and on reach the activity as broadcasts.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(still());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(still());

        activity.findViewById(R.id.magazine_button).performClick();
        // The magazine covers the character, which holds still until back closes it.
        assertTrue(still());
        activity.onBackPressed();
        assertFalse(still());
    }

    @Test
    public void aUtensilTurnedOnIsDrawnAndANewSkinChangesTheFrames() throws Exception {
        startScene();
        // as the magazine does: download, turn on, update the character
        Utensil hat = downloadHat();
        // Before it is turned on, the hat's colour must not be at (160, 78).
        assertFalse(near(colour(160, 78), HAT));
        activity.getUtensilManager().turnOn(hat);
        // turnOn alone changes nothing on screen; updateAnimationLayers applies it.
        activity.updateAnimationLayers();
        assertTrue(launcher.runUntil(() -> near(colour(160, 78), HAT), 5000));

        SkinsManager skins = SkinsManager.getInstance(activity);
        // The skin is downloaded through DownloadService by its link, the same way as the hat.
        DownloadService.startDownload("skin.winter", new String[] {skins.getSkin("winter").getDownloadLink()}, activity);
        assertTrue(launcher.runUntil(() -> skins.isSkinInstalled("winter"), 20000));
        // (233, 117) is where the winter skin's cap is drawn.
        assertFalse(near(colour(233, 117), WINTER_CAP));
        activity.updateAnimationSet("winter");
        assertTrue(launcher.runUntil(() -> near(colour(233, 117), WINTER_CAP), 5000));
        // and back: no frame shown in the winter skin keeps its cap
        activity.updateAnimationSet("default");
        launcher.run(300);
        assertFalse(launcher.runUntil(() -> near(colour(233, 117), WINTER_CAP), 2000));
    }

    @Test
    public void aStartAfterAnInstallCutShortFinishesItThenShowsTheScene() throws Exception {
        // the set's file was unpacked, the package's download is still there
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The set file is copied from the project's stubs folder, so the test must run from the
        // project directory; an empty animations.zip is placed beside it.
        new File(files, "animations").mkdirs();
        Files.copy(new File("stubs/content/assets.sample-vendor.example/downloads/smeshariki/default/animations/320x480/animations/AnimationSet.xml").toPath(),
                new File(files, "animations/AnimationSet.xml").toPath());
        new File(files, "animations.zip").createNewFile();
        // Passes only if the scene starts and shows idle within 40 s despite the partial install.
        startScene();
    }

    @Test
    public void aSceneLeftBeforeItStartedRecordsTheSpeechOnceBack() throws Exception {
        Activity installing = launcher.launch();
        // Waits until the activity after the restart has a scene controller, but not for the scene
        // to start.
        assertTrue(launcher.runUntil(() -> launcher.front() != installing
                && ReflectionHelpers.getField(launcher.front(), "mSceneController") != null, 40000));
        // away and back: the window hides while the activity is stopped, as on a device
        View window = launcher.front().getWindow().getDecorView();
        launcher.controller().pause().stop();
        window.setVisibility(View.INVISIBLE);
        launcher.run(300);
        // restart and then resume, the order the system uses for a stopped activity.
        launcher.controller().restart().resume();
        window.setVisibility(View.VISIBLE);
        launcher.controller().windowFocusChanged(true);
        awaitScene();

        // The video button is pressed before speaking; afterwards the frame log must hold a
        // speaking fragment with a sound file.
        activity.findViewById(R.id.btn_video).performClick();
        AudioHost.say(utterance());
        assertTrue(launcher.runUntil(() -> AudioHost.played().size() == 1, 20000));
        launcher.run(500);
        FrameLogController log = ReflectionHelpers.getField(activity, "mFrameLogController");
        String speech = null;
        // The last speaking fragment's path wins; null means no fragment was speaking.
        for (VideoFragment fragment : log.getFrameLog().getVideoFragments()) {
            if (fragment.isSpeaking()) {
                speech = fragment.getSoundPath();
            }
        }
        assertNotNull(speech);
    }

    @Test
    public void aUtensilWithBrokenFilesLeavesTheOthersAndTheSceneGoing() throws Exception {
        startScene();
        Utensil hat = downloadHat();
        File folder = new File(activity.getExternalFilesDir(null), "animations/utensils");
        // a utensil whose properties give no z, and the hat without its idle frames
        new File(folder, "scarf").mkdirs();
        // Only x and y are given, no z.
        Files.write(new File(folder, "scarf/utensil.properties").toPath(), "x=60\ny=330\n".getBytes());
        try (Stream<Path> idle = Files.walk(new File(folder, "hat/idle").toPath())) {
            // Files.walk lists a folder before its contents; reversed order deletes files before
            // their folders, since a folder must be empty to be deleted.
            idle.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        activity.getUtensilManager().turnOn(hat);
        activity.updateAnimationLayers();
        launcher.run(500);
        touch(160, 150, 160, 150);
        // The poke must still play and the hat still show, although scarf and the hat's idle
        // frames are unusable.
        assertTrue(launcher.runUntil(() -> near(colour(5, 5), POKE) && near(colour(160, 78), HAT), 5000));
    }

    /** As the magazine does: downloads the hat and waits until it is installed. */
    private Utensil downloadHat() throws Exception {
        UtensilManager utensils = activity.getUtensilManager();
        Utensil hat = utensils.getUtensil("hat");
        // Downloads under the key "utensil.hat" from the hat's URL; the wait allows 20 s.
        DownloadService.startDownload("utensil.hat", new String[] {hat.getDownloadUrl()}, activity);
        assertTrue(launcher.runUntil(() -> utensils.isInstalled(hat), 20000));
        return hat;
    }

    /** From the launcher icon: the first run installs, then the app restarts into the scene. */
    private void startScene() throws Exception {
        launcher.launch();
        awaitScene();
    }

    private void awaitScene() throws Exception {
        // watch comes first and is always true, so every poll updates activity and adds a colour
        // to seen even before the scene starts; the wait ends once the scene is started and idle
        // has been seen, within 40 s.
        assertTrue(launcher.runUntil(() -> watch() && activity.isSceneStarted() && seen(IDLE), 40000));
    }

    /** Notes the colour the character's surface shows now. */
    private boolean watch() {
        activity = (TalkingSmesharikiActivity) launcher.front();
        // (5, 5) is the corner used throughout to tell animations apart by their background.
        seen.add(colour(5, 5));
        return true;
    }

    private boolean seen(int colour) {
        for (int shown : seen) {
            if (near(shown, colour)) {
                return true;
            }
        }
        return false;
    }

    private boolean shows(int colour) throws Exception {
        // Allows 5 s for the colour to appear.
        return launcher.runUntil(() -> near(colour(5, 5), colour), 5000);
    }

    /** True when no frame is posted to the character's surface for a second. */
    private boolean still() throws Exception {
        // The first 300 ms let pending frames settle; after that the count must not change over
        // 1000 ms.
        launcher.run(300);
        int posted = surface().getPostedFrames();
        launcher.run(1000);
        return posted == surface().getPostedFrames();
    }

    private SurfaceHost surface() {
        // Shadow.extract returns the SurfaceHost shadow behind the character's view, which holds
        // its posted frame count and last bitmap.
        return Shadow.extract(activity.findViewById(R.id.view_character));
    }

    private int colour(int x, int y) {
        Bitmap frame = surface().getSurfaceBitmap();
        // 0 until a frame has been drawn; the mask drops alpha so values match the RGB constants.
        return frame == null ? 0 : frame.getPixel(x, y) & 0xffffff;
    }

    /** The colour the window shows at a point, the surface and the views over it drawn. */
    private int onScreen(int x, int y) {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // Unlike colour, this draws the whole window, so views over the surface count too.
        return screen.getPixel(x, y) & 0xffffff;
    }

    private static boolean near(int colour, int expected) {
        // Checks blue, green and red in turn, each within 16: 0x5080d0 is near 0x4a90d8 with
        // differences 8, 16 and 6.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((colour >> shift & 0xff) - (expected >> shift & 0xff)) > 16) {
                return false;
            }
        }
        return true;
    }

    /** A finger down at (x1, y1) and up at (x2, y2) within 60 ms: a tap, or a short fling. */
    private void touch(float x1, float y1, float x2, float y2) {
        View view = activity.findViewById(R.id.view_character);
        // Event times start at the current uptime and are 20 ms apart.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 3; i++) {
            int action = i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Point i of 3 lies i thirds of the way from start to end; only the third event is the
            // up.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, x1 + (x2 - x1) * i / 3, y1 + (y2 - y1) * i / 3, 0));
        }
    }

    private View toolbarButton(String sequence) {
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.bottom_aux_buttons_sub_container);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Each item carries its sequence name as its tag.
            if (sequence.equals(toolbar.getChildAt(i).getTag())) {
                return toolbar.getChildAt(i).findViewById(R.id.tb_button);
            }
        }
        // A missing item fails the test with its name.
        throw new AssertionError("no toolbar item " + sequence);
    }

    /** A finger goes down on a product page's pager and moves left; it stays down. */
    private long drag(Fragment page) {
        View pager = page.getView().findViewById(R.id.product_preview);
        long down = SystemClock.uptimeMillis();
        // Down at (200, 100), moved 100 px left 20 ms later; no up is sent.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
        return down;
    }

    /** The activity is re-created, as after a configuration change or a process restore. */
    private void recreate() throws Exception {
        Activity before = launcher.front();
        launcher.controller().recreate();
        awaitScene();
        assertNotSame(before, activity);
        // After recreation no fragment is left on the back stack, so the scene is what shows.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private void click(Fragment page, int id) throws Exception {
        launcher.run(300);
        page.getView().findViewById(id).performClick();
    }

    /** 0.2 s of silence, then 1 s of a 300 Hz tone. */
    private static short[] utterance() {
        // 9600 samples at 8000 Hz; the tone fills indices 1600 to 9599 with peak 8000, the same
        // clip SceneControllerTest uses.
        short[] samples = new short[9600];
        for (int i = 0; i < 8000; i++) {
            samples[1600 + i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 8000));
        }
        return samples;
    }
}
