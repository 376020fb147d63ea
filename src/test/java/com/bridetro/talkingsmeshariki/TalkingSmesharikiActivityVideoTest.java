/*
 * Drives the main activity's video feature from start to finish under Robolectric. It installs the
 * animation package into the external files folder and registers a VK send target with the package
 * manager. It then launches the activity through Launcher and feeds the microphone a synthetic
 * utterance through AudioHost. Every wait goes through waitFor, which also lets focus() report
 * window focus changes to the activity as dialogs open and close. The steps share one test because
 * each uses what the previous one left behind: the recording list, the made video, its gallery
 * copy and the actions dialog. Private activity fields are read by reflection.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.bridetro.animation.FrameLogController;
import com.bridetro.talkingsmeshariki.animation.AnimationLayer;
import com.bridetro.talkingsmeshariki.animation.AnimationList;
import com.bridetro.talkingsmeshariki.animation.AnimationSet;
import com.bridetro.talkingsmeshariki.host.AudioHost;
import com.bridetro.talkingsmeshariki.host.DialogHost;
import com.bridetro.talkingsmeshariki.host.Launcher;
import com.bridetro.talkingsmeshariki.host.SurfaceHost;
import com.bridetro.talkingsmeshariki.sounds.InternalSoundPlayer;
import com.bridetro.talkingsmeshariki.util.FileUtils;
import com.bridetro.talkingsmeshariki.view.CheckButton;
import com.bridetro.talkingsmeshariki.video.log.VideoFragment;
import com.bridetro.talkingsmeshariki.video.share.EmailShare;
import com.bridetro.talkingsmeshariki.video.share.VKShare;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The video button of the main screen: record the scene, replay it, make the MP4, share it to the
 * gallery, by e-mail and to VK, then discard it, all through the activity's own listeners; then a
 * recording that reaches the frame limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceHost.class, AudioHost.Mic.class, AudioHost.Speaker.class, DialogHost.class})
public class TalkingSmesharikiActivityVideoTest {

    // A relative path, so it resolves against the process working directory; install() copies the
    // tree below it into the app's external files folder.
    private static final String PACKAGE =
            "stubs/content/assets.sample-vendor.example/downloads/smeshariki/default/animations/320x480";
    // Package name of the resolve info registered for a video/mp4 ACTION_SEND, and the package the
    // VK share's intent must target.
    private static final String VK = "com.vkontakte.android";

    private final Launcher launcher = new Launcher();
    private TalkingSmesharikiActivity activity;
    // Last focus state reported to the activity; it starts true and focus() changes it only when
    // the dialog state differs, so windowFocusChanged is called once per change.
    private boolean focused = true;

    @After
    public void tearDown() throws Exception {
        // Releases the launcher after the test, whether it passed or failed.
        launcher.close();
    }

    @Test
    public void recordsReplaysSharesAndDiscardsTheVideo() throws Exception {
        // The server, the audio shadows and the installed package are all set up before the
        // activity is launched below.
        StandInServer.start();
        AudioHost.reset();
        install();
        ResolveInfo vkApp = new ResolveInfo();
        vkApp.activityInfo = new ActivityInfo();
        vkApp.activityInfo.packageName = VK;
        vkApp.activityInfo.name = VK + ".SendActivity";
        // Without this entry, a query for a send intent aimed at the VK package finds no activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/mp4").setPackage(VK), vkApp);
        activity = (TalkingSmesharikiActivity) launcher.launch();
        waitFor("scene", () -> activity.isSceneStarted());

        // 1. record: the character repeats what is said, then the second tap opens the actions
        View videoButton = activity.findViewById(R.id.btn_video);
        videoButton.performClick();
        AudioHost.say(utterance());
        waitFor("talk-back", () -> AudioHost.played().size() == 1);
        launcher.run(500);
        videoButton.performClick();
        waitFor("video actions", () -> actions() != null);
        // frameLogCopy holds the recorded fragments; the loop sums their frame counts for the MP4
        // check and keeps the sound path of the speaking fragment, the last one if several speak.
        List<VideoFragment> recording = ReflectionHelpers.getField(activity, "frameLogCopy");
        int frames = 0;
        String speech = null;
        for (VideoFragment fragment : recording) {
            frames += fragment.getFramesCount();
            if (fragment.isSpeaking()) {
                speech = fragment.getSoundPath();
            }
        }
        assertNotNull(speech);
        assertTrue(new File(speech).length() > 44);

        // 2. play: the recording replays with the speech, then the buttons and the actions return
        actions().findViewById(R.id.btn_play).performClick();
        // The cartoons button is hidden during the replay; the actions dialog coming back marks
        // the end of the replay, and the button must then be visible again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_cartoons).getVisibility());
        waitFor("replay end", () -> actions() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_cartoons).getVisibility());
        // The private mSoundPool's Robolectric shadow records every path played, which proves the
        // replay used the recorded speech file.
        ShadowSoundPool pool = Shadow.extract(ReflectionHelpers.getField(
                InternalSoundPlayer.getInstance(activity), "mSoundPool"));
        assertTrue(pool.wasPathPlayed(speech));

        // 3. make the video and save it to the gallery
        actions().findViewById(R.id.btn_save_to_gallery).performClick();
        final File video = new File((String) ReflectionHelpers.getField(activity, "mLastVideoPath"));
        final File gallery = new File(FileUtils.getGalleryVideoPath(activity, video.getName()));
        // The wait ends only when both files have the same non-zero length, so two still-empty
        // files of length 0 do not satisfy it.
        waitFor("gallery copy", () -> gallery.length() == video.length() && video.length() > 0);
        assertEquals(activity.getExternalFilesDir("tmp"), video.getParentFile());
        SeekableByteChannel in = NIOUtils.readableChannel(video);
        try {
            // the logged frames and the video splash, with the speech
            MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(in);
            // The video track must hold one frame more than the sum taken above, for example 301
            // for 300 logged frames, with exactly one audio track.
            assertEquals(frames + 1, mp4.getVideoTrack().getMeta().getTotalFrames());
            assertEquals(1, mp4.getAudioTracks().size());
        } finally {
            in.close();
        }

        // 4. e-mail and VK reuse the made video and its gallery copy
        gallery.setLastModified(1000);
        video.setLastModified(1000);
        actions().findViewById(R.id.btn_send_via_email).performClick();
        // Started intents are consumed in start order, so the e-mail intent is read before VK is
        // clicked.
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EmailShare.SHARE_VIA_EMAIL_REQUEST, sent.requestCode);
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals("video/mp4", sent.intent.getType());
        assertEquals(Uri.fromFile(gallery), sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        actions().findViewById(R.id.btn_post_to_vkontacte).performClick();
        sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VKShare.SHARE_VIA_VK_REQUEST, sent.requestCode);
        assertEquals(VK, sent.intent.getPackage());
        assertEquals(Uri.fromFile(gallery), sent.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1000, gallery.lastModified());
        assertEquals(1000, video.lastModified());

        // 5. close: the recording, the video and the speech are discarded
        final File wav = new File(speech);
        actions().findViewById(R.id.close_button).performClick();
        waitFor("speech deleted", () -> !wav.exists());
        assertFalse(video.exists());
        assertEquals(0, recording.size());

        // 6. a new recording blinks the button near its limit and stops by itself at it
        final CheckButton button = (CheckButton) videoButton;
        // The button is pressed only once the actions dialog is gone and focus has been reported
        // back to the activity.
        waitFor("actions closed", () -> actions() == null && focused);
        button.performClick();
        // Frames are fed to the controller directly. Each call logs frame logged % count + 1 of
        // the idle list, so the numbers run from 1 to count and wrap: with 10 frames, the 11th
        // call logs frame 1.
        FrameLogController log = ReflectionHelpers.getField(activity, "mFrameLogController");
        AnimationSet set = ReflectionHelpers.getField(activity, "mAnimationSet");
        AnimationList idle = set.getAnimationType("idle").getPrimaryAnimationList();
        int logged = 0;
        // Feeding stops once the log holds more than 625 frames.
        while (log.getFrameLog().getFramesCount() <= 625) {
            log.onFrameChanged(idle, logged++ % idle.getCount() + 1, new ArrayList<AnimationLayer>());
        }
        // The background's resource id is sampled on every poll; two distinct ids mean the button
        // has switched between two looks.
        final Set<Integer> looks = new HashSet<Integer>();
        waitFor("blinking", () -> {
            looks.add(shadowOf(button.getBackground()).getCreatedFromResId());
            return looks.size() == 2;
        });
        // Frames keep coming until the recording stops by itself and opens the actions dialog; the
        // button is never tapped again.
        while (actions() == null) {
            log.onFrameChanged(idle, logged++ % idle.getCount() + 1, new ArrayList<AnimationLayer>());
        }
        frames = 0;
        recording = ReflectionHelpers.getField(activity, "frameLogCopy");
        for (VideoFragment fragment : recording) {
            frames += fragment.getFramesCount();
        }
        // The stopped recording holds 751 frames and leaves the button unchecked.
        assertEquals(751, frames);
        assertFalse(button.isChecked());
    }

    /** The shown video actions dialog, or null. */
    private Dialog actions() {
        // Only a showing dialog that contains a play button counts, so other dialogs, and the
        // actions dialog once dismissed, give null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.btn_play) != null) {
                return dialog;
            }
        }
        return null;
    }

    // Each poll updates focus first and then evaluates the condition; if runUntil gives false
    // within its 60000 limit, the assertion fails and names what was awaited.
    private void waitFor(String what, final Callable<Boolean> condition) throws Exception {
        assertTrue("timed out waiting for " + what, launcher.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                focus();
                return condition.call();
            }
        }, 60000));
    }

    /** The window manager's part: the activity's window has the focus while no dialog covers it. */
    private void focus() {
        // Focus is true only when no shown dialog is still showing; a single showing dialog clears
        // it.
        boolean focus = true;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            focus &= !dialog.isShowing();
        }
        if (focus != focused) {
            focused = focus;
            launcher.controller().windowFocusChanged(focus);
        }
    }

    /** The animation package as the first run unpacks it into the external files folder. */
    private static void install() throws Exception {
        // Files.walk lists a directory before its entries, so each folder exists before files are
        // copied into it; Files.copy with no options fails if the target already exists.
        Path from = Paths.get(PACKAGE);
        Path to = RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath();
        for (Iterator<Path> it = Files.walk(from).iterator(); it.hasNext();) {
            Path path = it.next();
            // The relative part is turned into a string so it can be resolved on the destination
            // path, which may belong to another file system.
            Path target = to.resolve(from.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(target);
            } else {
                Files.copy(path, target);
            }
        }
    }

    /** 0.2 s of silence, then 1 s of a 300 Hz tone. */
    private static short[] utterance() {
        // 1600 silent samples followed by 8000 tone samples; the stated 0.2 s and 1 s imply 8000
        // samples per second, and the sine completes 300 cycles per 8000 samples at a peak of
        // 8000.
        short[] samples = new short[9600];
        for (int i = 0; i < 8000; i++) {
            samples[1600 + i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 8000));
        }
        return samples;
    }
}
