package com.bridetro.talkingsmeshariki.animation;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.bridetro.soundtouch.jni.SoundTouch;
import com.bridetro.talkingsmeshariki.host.SurfaceHost;
import com.bridetro.talkingsmeshariki.sounds.InternalSoundPlayer;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.video.log.VideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Replaying a recording on the character, as the video actions' Play does it:
 * AnimationEngine.replay(frame log copy, listener).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceHost.class)
public class AnimationEngineReplayTest {

    @Test
    public void replaysTheRecordedFramesWithTheSpeech() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "animations");
        AnimationSet set = new AnimationSet();
        set.setBaseDir(dir.getPath());
        set.setDimensions(320, 480);
        list(set, dir, "hello", 0xFF808080);
        list(set, dir, "idle", 0xFF808080);
        AnimationList recorded = list(set, dir, "wave", 0xFFFF0000);
        AnimationList speaking = list(set, dir, "speaking", 0xFF0000FF);
        File speech = new File(app.getExternalCacheDir(), "speech_1.wav");
        new SoundTouch().writeWavFile(speech.getPath(), new short[1600], 8000);
        InternalSoundPlayer sounds = InternalSoundPlayer.getInstance(app);
        sounds.addSound(speech);

        Activity activity = Robolectric.setupActivity(Activity.class);
        SurfaceView view = new SurfaceView(activity);
        AnimationEngine engine = new AnimationEngine(view, set, sounds, StatisticsManager.getInstance(app));
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        engine.start();

        LinkedList<VideoFragment> recording = new LinkedList<VideoFragment>();
        recording.add(new VideoFragment());
        recording.add(new VideoFragment());
        for (int i = 1; i <= 3; i++) {
            recording.getFirst().appendFramesSet(recorded, new ArrayList<AnimationLayer>(), i);
            recording.getLast().appendFramesSet(speaking, new ArrayList<AnimationLayer>(), i);
        }
        recording.getLast().setSpeaking(true);
        recording.getLast().setSoundPath(speech.getPath());
        final AtomicBoolean stopped = new AtomicBoolean();
        engine.replay(recording, new AnimationEngine.FramesPlayerListener() {
            @Override
            public void onPlayingStop() {
                stopped.set(true);
            }
        });

        SurfaceHost surface = Shadow.extract(view);
        List<Integer> shown = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 15000;
        while (!stopped.get()) {
            assertTrue("replay did not end", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            Bitmap screen = surface.getSurfaceBitmap();
            int colour = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) & 0xFFC0C0C0;
            if (shown.isEmpty() || shown.get(shown.size() - 1) != colour) {
                shown.add(colour);
            }
        }

        // after the scene's own start: the recorded animation, then the speaking frames
        int red = shown.indexOf(0xFFC00000);
        assertTrue(shown.toString(), red > 0 && shown.lastIndexOf(0xFF0000C0) > red);
        ShadowSoundPool pool = Shadow.extract(ReflectionHelpers.getField(sounds, "mSoundPool"));
        assertTrue(pool.wasPathPlayed(speech.getAbsolutePath()));
    }

    private static AnimationList list(AnimationSet set, File dir, String name, int colour) throws Exception {
        AnimationType type = new AnimationType(name, set, name);
        type.addAnimationList(name, 3, null);
        set.addAnimationType(type);
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        for (int i = 1; i <= 3; i++) {
            File file = new File(dir, String.format("%s/%s/%03d.jpg", name, name, i));
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        return type.getPrimaryAnimationList();
    }
}
