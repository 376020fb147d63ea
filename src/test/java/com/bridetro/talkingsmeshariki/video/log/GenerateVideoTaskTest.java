/*
 * Builds a small animation set on disk and runs GenerateVideoTask through GenerateVideoController,
 * then inspects the resulting MP4 with jcodec. The set holds three red idle frames, five blue
 * speaking frames and a green splash, all 320×480 JPEGs, plus 0.2 s of 8 kHz speech saved as a
 * WAV. The controller's listener appends done, cancel or abort to a synchronized list, which
 * runUntilEvent polls while letting the main looper run. The decoded video is checked for its
 * frame count, duration, audio samples and the colour at the centre of chosen frames.
 */
package com.bridetro.talkingsmeshariki.video.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.ProgressBar;

import com.bridetro.soundtouch.jni.SoundTouch;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.animation.AnimationLayer;
import com.bridetro.talkingsmeshariki.animation.AnimationList;
import com.bridetro.talkingsmeshariki.animation.AnimationSet;
import com.bridetro.talkingsmeshariki.animation.AnimationType;
import com.bridetro.talkingsmeshariki.util.FileUtils;
import com.bridetro.talkingsmeshariki.video.share.GalleryShare;
import com.bridetro.talkingsmeshariki.video.share.Share;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Making the video as the activity does it: a GenerateVideoTask over the logged fragments, run by
 * a GenerateVideoController with its progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class GenerateVideoTaskTest {

    /**
     * Opaque ARGB colours; the alpha byte is dropped by the JPEG and ignored by assertColour,
     * which reads only the three lower bytes.
     */
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    private static final int GREEN = 0xFF00FF00;
    /** 0.2 s of speech: five 40 ms speaking frames. */
    private static final int SPEECH = 1600;

    /**
     * Synchronized because the listener and the polling loop may touch it from different threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;
    private AnimationSet set;
    private String splash;
    private String output;
    private short[] speech;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        // Images go under the external files dir in animations, the base dir the set resolves
        // frame paths against.
        File dir = new File(activity.getExternalFilesDir(null), "animations");
        set = new AnimationSet();
        set.setBaseDir(dir.getPath());
        frames(dir, "idle", 3, RED);
        frames(dir, "speaking", 5, BLUE);
        splash = image(new File(dir, "video_splash.jpg"), GREEN);
        speech = new short[SPEECH];
        for (int i = 0; i < SPEECH; i++) {
            // A 300 Hz sine with amplitude 8000, sampled at 8000 Hz, so no sample leaves the short
            // range.
            speech[i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 8000));
        }
        // recording() points the speaking fragment at this WAV in the external cache.
        new SoundTouch().writeWavFile(new File(activity.getExternalCacheDir(), "speech_1.wav").getPath(),
                speech, 8000);
        output = FileUtils.getTempVideoPath(activity);
    }

    @Test
    public void makesMp4OfLoggedFramesAndSpeech() throws Exception {
        Dialog dialog = start(recording(3, 5));
        ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.progress);
        runUntilEvent();

        assertEquals("[done]", events.toString());
        // The progress maximum is one step per logged frame: 3 idle + 5 speaking = 8, and it must
        // be reached.
        assertEquals(8, progress.getMax());
        assertEquals(8, progress.getProgress());
        SeekableByteChannel in = NIOUtils.readableChannel(new File(output));
        try {
            MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(in);
            // the 8 logged frames (3 of 80 ms, 5 speaking of 40 ms), then the 2 s splash
            assertEquals(9, mp4.getVideoTrack().getMeta().getTotalFrames());
            // 3 idle frames × 0.08 s = 0.24 s, 5 speaking frames × 0.04 s = 0.2 s, plus the 2 s
            // splash.
            assertEquals(0.24 + 0.2 + 2, mp4.getVideoTrack().getMeta().getTotalDuration(), 0.001);
            // the speech starts with the speaking fragment, after 0.24 s of silence
            short[] sound = pcm(mp4.getAudioTracks().get(0));
            // 0.24 s of leading silence at 8000 Hz is 1920 samples, followed by the 1600 speech
            // samples.
            assertEquals(1920 + SPEECH, sound.length);
            assertArrayEquals(new short[1920], Arrays.copyOf(sound, 1920));
            // Exact sample equality also shows the audio track holds the samples unchanged, since
            // pcm reads the packet bytes as raw 16-bit values.
            assertArrayEquals(speech, Arrays.copyOfRange(sound, 1920, sound.length));
        } finally {
            in.close();
        }
        // Frame 0 is the first idle frame, frame 3 the first speaking frame after the three idle
        // ones, and frame 8 the splash after all eight.
        assertColour(RED, 0);
        assertColour(BLUE, 3);
        assertColour(GREEN, 8);
    }

    @Test
    public void cancelLeavesNoFile() throws Exception {
        // A recording of 30 idle frames and no speech; close is clicked right after the task
        // starts.
        Dialog dialog = start(recording(30, 0));
        dialog.findViewById(R.id.close_button).performClick();
        runUntilEvent();

        assertEquals("[cancel]", events.toString());
        // Cancelling must leave no output file behind.
        assertFalse(new File(output).exists());
    }

    @Test
    public void failedVideoIsNotDone() throws Exception {
        // The output path lies in a gone directory that the test never creates, so the video
        // cannot be written.
        output = new File(activity.getExternalFilesDir(null), "gone/video.mp4").getPath();
        start(recording(3, 0));
        runUntilEvent();

        // A failed video is reported as cancel, not as done or abort.
        assertEquals("[cancel]", events.toString());
    }

    /** An idle fragment and a speaking one with the speech, as FramesLog holds them. */
    private VideoFragment[] recording(int idleFrames, int speakingFrames) {
        List<VideoFragment> fragments = new ArrayList<VideoFragment>();
        VideoFragment idle = new VideoFragment();
        AnimationList idleList = set.getAnimationType("idle").getPrimaryAnimationList();
        for (int i = 1; i <= idleFrames; i++) {
            // Idle frame numbers cycle through the three images on disk: for 5 frames this gives
            // 1, 2, 3, 1, 2.
            idle.appendFramesSet(idleList, new ArrayList<AnimationLayer>(), (i - 1) % 3 + 1);
        }
        fragments.add(idle);
        // With 0 speaking frames the speaking fragment is left out entirely.
        if (speakingFrames > 0) {
            VideoFragment speaking = new VideoFragment();
            AnimationList speakingList = set.getAnimationType("speaking").getPrimaryAnimationList();
            for (int i = 1; i <= speakingFrames; i++) {
                // Speaking frame numbers run straight from 1, so speakingFrames must stay within
                // the five speaking images written in setUp.
                speaking.appendFramesSet(speakingList, new ArrayList<AnimationLayer>(), i);
            }
            speaking.setSpeaking(true);
            speaking.setSoundPath(new File(activity.getExternalCacheDir(), "speech_1.wav").getPath());
            fragments.add(speaking);
        }
        return fragments.toArray(new VideoFragment[0]);
    }

    private Dialog start(VideoFragment[] fragments) {
        Share share = new GalleryShare();
        // 320×480 matches the images, and the splash and output paths come from setUp or the test.
        GenerateVideoTask task = new GenerateVideoTask(activity, 320, 480, share, fragments, splash,
                output);
        GenerateVideoController controller = new GenerateVideoController(task,
                new GenerateVideoController.GenerateVideoListener() {
                    public void onGenerateVideoDone(Share share) {
                        events.add("done");
                    }

                    public void onGenerateVideoCancel(Share share) {
                        events.add("cancel");
                    }

                    public void onGenerateVideoAbort(Share share) {
                        events.add("abort");
                    }
                });
        // The dialog is built and shown before start(), so its progress bar and close button exist
        // while the task runs.
        Dialog dialog = controller.getDialog(activity);
        dialog.show();
        controller.start();
        return dialog;
    }

    private void runUntilEvent() throws InterruptedException {
        // A 60 s deadline; the loop fails with timed out if no listener event has arrived by then.
        long end = System.currentTimeMillis() + 60000;
        while (events.isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs main-looper work for 20 ms and then sleeps 20 ms of real time, so
            // both posted callbacks and other threads can advance.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Concatenates every packet of the track and reads the bytes as little-endian 16-bit samples;
     * with an odd byte count the last byte is dropped.
     */
    private static short[] pcm(DemuxerTrack track) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Packet packet;
        while ((packet = track.nextFrame()) != null) {
            bytes.write(NIOUtils.toArray(packet.getData()));
        }
        short[] samples = new short[bytes.size() / 2];
        ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /** The colour in the middle of a frame of the video, decoded. */
    private void assertColour(int expected, int frame) throws Exception {
        Picture yuv = FrameGrab.getFrameFromFile(new File(output), frame);
        Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
        // Byte offset of the centre pixel in the packed RGB plane: for 320×480 that is (240 × 320
        // + 160) × 3 = 230880.
        int at = (yuv.getHeight() / 2 * yuv.getWidth() + yuv.getWidth() / 2) * 3;
        byte[] data = rgb.getPlaneData(0);
        for (int c = 0; c < 3; c++) {
            // jcodec keeps plane samples as signed bytes shifted down by 128, so adding 128
            // restores 0 to 255.
            int value = data[at + c] + 128;
            // Channel 0, 1 and 2 take bits 16, 8 and 0, that is red, green and blue: for BLUE only
            // channel 2 expects 255.
            int want = (expected >> (16 - 8 * c)) & 0xff;
            // A margin of 24 absorbs the JPEG and video compression losses.
            assertEquals("frame " + frame + " channel " + c, want, value, 24);
        }
    }

    /**
     * Registers one animation type with a single list of count frames and writes a solid image for
     * each.
     */
    private void frames(File dir, String name, int count, int colour) throws Exception {
        AnimationType type = new AnimationType(name, set, name);
        type.addAnimationList(name, count, null);
        set.addAnimationType(type);
        for (int i = 1; i <= count; i++) {
            // Frame 2 of idle goes to idle/idle/002.jpg under dir.
            image(new File(dir, String.format("%s/%s/%03d.jpg", name, name, i)), colour);
        }
    }

    /**
     * Writes a solid 320×480 bitmap as a JPEG at quality 90, creating missing parent directories,
     * and returns its path.
     */
    private static String image(File file, int colour) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }
}
