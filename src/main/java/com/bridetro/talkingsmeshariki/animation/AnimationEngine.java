/*
 * Drives an animated character on a SurfaceView as a message-driven state machine running on this
 * Handler's thread. Public methods turn requests such as interrupt, pause, talk, listen and replay
 * into messages, and handleMessage applies them. A self-rescheduling DRAW message ticks every 80
 * ms, or 40 ms while talking or replaying a speaking fragment. Each tick, either ScreenUpdater
 * (live play) or FramesPlayer (replay of recorded fragments) requests the next frame from
 * LoadExecutor and hands the bitmap loaded since the previous tick to DrawExecutor. Loaded bitmaps
 * come back through onBitmapLoaded and are posted to the same thread. Surface creation builds the
 * executors and shows the splash, and surface destruction shuts them down.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.bridetro.talkingsmeshariki.SoundLevelProvider;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Gesture;
import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Region;
import com.bridetro.talkingsmeshariki.install.AnimationPackage;
import com.bridetro.talkingsmeshariki.skins.Skin;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.sounds.InternalSoundPlayer;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.util.FileUtils;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.video.log.FramesSet;
import com.bridetro.talkingsmeshariki.video.log.VideoFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * todo: It's little mess here. Need to implement more object oriented paradigm.
 */
@SuppressWarnings("deprecation")
public class AnimationEngine extends Handler implements SurfaceHolder.Callback, LoadExecutor.OnBitmapLoadedListener {

    private static final String TAG = AnimationEngine.class.getSimpleName();

    /**
     * True on API 11 and later. When false, a pending bitmap and its layer bitmaps are recycled
     * when they are replaced, and the listening frame is dropped after one draw instead of being
     * kept.
     */
    public static final boolean sIsBufferReuseSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * Five package sizes, ascending by height. updateListeningFrame passes this list and the
     * display height to AnimationPackage.getBestSizePackage, and the chosen width and height name
     * the listening-frame asset to copy.
     */
    public static final List<AnimationPackage> sAnimationPackageList = new ArrayList<AnimationPackage>(5);

    static {
        sAnimationPackageList.add(0, new AnimationPackage(240, 360, ""));
        sAnimationPackageList.add(1, new AnimationPackage(320, 480, ""));
        sAnimationPackageList.add(2, new AnimationPackage(533, 800, ""));
        sAnimationPackageList.add(3, new AnimationPackage(640, 960, ""));
        sAnimationPackageList.add(4, new AnimationPackage(853, 1280, ""));
    }


    /**
     * Animation type codes looked up in the AnimationSet. START_TYPE is queued by start(),
     * DEFAULT_TYPE fills any tick with no other list, and TALKING_TYPE plays in TALKING state with
     * its frame chosen by sound level.
     */
    private static final String START_TYPE = "hello";
    public static final String DEFAULT_TYPE = "idle";
    private static final String TALKING_TYPE = "speaking";
    /**
     * Milliseconds between DRAW ticks in normal playback. SPEAK_ANIMATION_DELAY replaces it while
     * in TALKING state or while the replayed fragment is marked as speaking.
     */
    public static final int DELAY = 80;

    public static final int SPEAK_ANIMATION_DELAY = 40;
    /**
     * Message what-codes for handleMessage. Each public request becomes one of these, so the state
     * change it causes runs on the handler's thread in queue order.
     */
    private static final int START_MSG = 0x01;
    private static final int STOP_MSG = 0x02;
    private static final int PAUSE_MSG = 0x03;
    private static final int RESUME_MSG = 0x04;
    private static final int DRAW_MSG = 0x05;
    private static final int INTERRUPT_MSG = 0x07;
    private static final int ADD_FIRST_MSG = 0x08;
    private static final int REPLAY_MSG = 0x09;
    private static final int STOP_REPLAY_MSG = 0x0a;
    private static final int START_LISTENING_MSG = 0x0b;
    private static final int STOP_LISTENING_MSG = 0x0c;
    private static final int START_TALKING_MSG = 0x0d;
    private static final int STOP_TALKING_MSG = 0x0e;
    private static final int START_SPLASH_MSG = 0x0f;
    private static final int ENABLE_VOICE_DEMO = 0x10;
    private static final int DISABLE_VOICE_DEMO = 0x11;
    /**
     * Number of sound levels, which is the frame count of the speaking type's primary list, or 10
     * if there is no speaking type. In TALKING state the level picks the frame directly.
     */
    private final int mMaxSoundLevel;
    /**
     * Null until the first START_SPLASH, then true while DRAW ticks reschedule themselves and
     * false once paused or stopped. START_SPLASH uses null to tell the first surface from a
     * re-created one.
     */
    private Boolean mIsRunning = null;
    private Context mContext;
    private SurfaceHolder mSurfaceHolder;
    private DrawExecutor mDrawExecutor;
    private LoadExecutor mLoadExecutor;
    private AnimationSet mAnimationSet;
    /**
     * Modified only inside posted runnables and iterated from handleMessage, so every access
     * happens on the handler's thread.
     */
    private List<OnAnimationStartListener> mOnAnimationStartListeners = new LinkedList<OnAnimationStartListener>();
    /**
     * Last started type name. Listeners are notified only when a different reference is passed.
     */
    private String mCurrentCode;
    private StateChangeListener stateChangeListener;
    /**
     * Starts as SPLASH, so ticks draw the splash screen until START_MSG or an interrupt moves the
     * state on.
     */
    private State mState = State.SPLASH;
    /**
     * Listen for animation changes.
     */
    private OnFrameChangedListener mOnFrameChangedListener;
    /**
     * Idle type whose pick list is reset whenever an interruption, talking or listening begins.
     */
    private final AnimationType mDefaultAnimationType;
    /**
     * Volatile because interrupt() writes it on the caller's thread while onDraw reads it on the
     * handler's thread. While it is true, the last queued code replays each time it ends.
     */
    private volatile boolean mIsRepeating = false;
    private ScreenUpdater mScreenUpdater;
    /**
     * Told once when replay runs out of fragments, then cleared. stopReplay clears it without
     * calling it.
     */
    private FramesPlayerListener mFramesPlayerListener;
    /**
     * Non-null only while replaying. While it is set, DRAW ticks and loaded bitmaps go to it
     * instead of ScreenUpdater.
     */
    private FramesPlayer mFramesPlayer;
    private final InternalSoundPlayer mInternalSoundPlayer;
    private SoundLevelProvider mSoundLevelProvider;
    private StatisticsManager mStatisticsManager;
    /**
     * While true, INTERRUPT_MSG is ignored and each type plays its primary list instead of a
     * random one.
     */
    private boolean mIsDemoMode;
    private LayerManager mLayerManager;

    /**
     * Registers as the surface callback, so the first surfaceCreated starts the splash.
     * DEFAULT_TYPE must exist in the set, because its type is used without a null check whenever
     * an interruption, talking or listening starts.
     */
    public AnimationEngine(SurfaceView surfaceView,
                           AnimationSet animationSet,
                           InternalSoundPlayer internalSoundPlayer,
                           StatisticsManager statisticsManager) {

        // Keeps the application context rather than the view's context. Only the surface holder
        // links the engine to the view.
        mContext = surfaceView.getContext().getApplicationContext();
        mAnimationSet = animationSet;
        mDefaultAnimationType = mAnimationSet.getAnimationType(DEFAULT_TYPE);
        mScreenUpdater = new ScreenUpdater();
        mSurfaceHolder = surfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mInternalSoundPlayer = internalSoundPlayer;
        mStatisticsManager = statisticsManager;

        // The speaking type's primary list length sets the sound-level range. For example, a
        // 12-frame list lets levels 1 to 12 each map to frame 1 to 12.
        AnimationType speakingAnimation = mAnimationSet.getAnimationType(TALKING_TYPE);
        mMaxSoundLevel = speakingAnimation == null ? 10 // DEFAULT SPEAKING_ANIMATION_LEVEL_COUNT
                         : speakingAnimation.getPrimaryAnimationList().getCount();

        mLayerManager = new LayerManager(mContext);
    }

    /**
     * For each installed skin other than the default, copies the listening-frame asset sized for
     * the chosen package to animations/skins/<id>/listening.jpg under the external files
     * directory. It returns false if any copy failed but still processes the remaining skins.
     */
    public boolean updateListeningFrame(SkinsManager skinsManager) {
        boolean result = true;
        AssetManager assetManager = mContext.getAssets();
        Skin[] allSkins = skinsManager.getSkins();
        Skin defaultSkin = skinsManager.getDefaultSkin();

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Uses the display height only. Display.getHeight is deprecated, which the class-level
        // SuppressWarnings covers.
        int height = display.getHeight();

        String bitmapFilePath;

        AnimationPackage animationPackage = AnimationPackage.getBestSizePackage(sAnimationPackageList, height);

        Log.v(TAG, "updateListeningFrame: current animation package width=%d, height=%d",
                animationPackage.getWidth(), animationPackage.getHeight());

        File externalDir = mContext.getExternalFilesDir(null);
        File base_skin_dir = new File(externalDir, "animations/skins");

        for (Skin skin : allSkins) {
            if (!skin.equals(defaultSkin)) {
                String skinId = skin.getId();
                if (!skinsManager.isSkinInstalled(skinId)) {
                    Log.v(TAG, "updateListeningFrame: skin %s NOT installed", skinId);
                    continue;
                }

                // For example, if the 533x800 package is chosen, skin "x" is read from the asset
                // animations/skins/x/533_800_listening.jpg.
                bitmapFilePath = String.format("animations/skins/%s/%d_%d_listening.jpg",
                        skinId,
                        animationPackage.getWidth(),
                        animationPackage.getHeight());

                File outputFile = new File(base_skin_dir, skinId + "/listening.jpg");

                try {
                    // A missing asset for that size makes open throw IOException. The skin is
                    // logged and counted as a failure, and the loop continues.
                    FileUtils.copy(assetManager.open(bitmapFilePath), outputFile.getAbsolutePath());
                } catch (IOException e) {
                    Log.w(TAG, "updateListeningFrame: ", e);
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Size changes are ignored, because DrawExecutor is built with the AnimationSet's own width
     * and height.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface queues START_SPLASH_MSG, which builds new draw and load executors for
        // that surface.
        startSplash();
    }

    /**
     * Queues the hello type as the first interruption. Until this message is handled, the ticks
     * keep drawing the splash.
     */
    public void start() {
        start(START_TYPE);
    }

    /**
     * The window's surface is no longer being used to display content.  This is called immediately before the surface is actually destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Shutdown is queued rather than done inline, so it runs after messages that are already
        // waiting on the handler.
        sendStop();
    }

    /**
     * Callback from LoadExecutor when a requested frame is ready. The result is posted to this
     * handler, so the players' pending-frame fields change only on its thread. During replay
     * FramesPlayer takes the bitmap; otherwise ScreenUpdater holds it for the next tick.
     */
    @Override
    public void onBitmapLoaded(final Bitmap bitmap, final List<AnimationLayer> animationLayers, final boolean isListening) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mFramesPlayer != null) {
                    mFramesPlayer.setCurrentBitmap(bitmap, animationLayers);
                } else {
                    mScreenUpdater.setCurrentBitmap(bitmap, animationLayers, isListening);
                }
            }
        });
    }

    public void interruptSequence(final String sequence) {
        // Replaces whatever is queued with every code of the named sequence, played in order.
        List<String> codes = new LinkedList<String>(mAnimationSet.getAnimationSequence(sequence));
        interrupt(codes);
    }

    public void interrupt(String code) {
        interrupt(code, false);
    }

    public void interrupt(String code, boolean freeze) {
        LinkedList<String> codes = new LinkedList<String>();
        codes.add(code);
        interrupt(codes, freeze, false);
    }

    public void interrupt(List<String> codes) {
        interrupt(codes, false, false);
    }

    /**
     * mIsRepeating changes immediately on the calling thread, while the codes and the freeze flag
     * (arg1 = 1 or 0) reach ScreenUpdater only when INTERRUPT_MSG is handled.
     */
    public void interrupt(List<String> codes, boolean freeze, boolean isRepeatingAnimation) {
        Log.v(TAG, "interrupt: freeze=%b, isRepeatingAnimation=%b", freeze, isRepeatingAnimation);
        mIsRepeating = isRepeatingAnimation;
        sendMessage(obtainMessage(INTERRUPT_MSG, freeze ? 1 : 0, 0, codes));
    }

    /**
     * Current animation will be repeating until called
     * {@link #interrupt(java.util.List, boolean, boolean)} or {@link #pause(boolean)}
     */
    public void interruptAndRepeat(List<String> animations) {
        Log.v(TAG, "interruptAndRepeat: animations.size=%d", animations.size());
        interrupt(animations, false, true);
    }

    /**
     * useIdle=true also resets ScreenUpdater to idle, which drops any queued interruption codes.
     */
    public void pause(boolean useIdle) {
        sendPause(useIdle);
    }

    public void resume() {
        sendResume();
    }

    public boolean isInteractable() {
        // Touch interaction is allowed only outside replay, splash and a running interruption.
        return mFramesPlayer == null && mScreenUpdater.isInteractable();
    }

    public boolean isReplayMode() {
        return mFramesPlayer != null;
    }

    public Map<Integer, Region> getRegions() {
        return mAnimationSet.getRegions();
    }

    public Map<Gesture.Type, Gesture> getGestures() {
        return mAnimationSet.getGestures();
    }

    /**
     * Registers a listener that is notified when an animation type starts.
     *
     * @param onAnimationStartListener listener to add
     */
    public void addOnAnimationStartListener(final OnAnimationStartListener onAnimationStartListener) {
        // Posted, so the list changes only on the handler's thread. A listener added here misses
        // any type started before the runnable runs.
        post(new Runnable() {
            @Override
            public void run() {
                mOnAnimationStartListeners.add(onAnimationStartListener);
            }
        });
    }

    public void removeOnAnimationStartListener(final OnAnimationStartListener onAnimationStartListener) {
        post(new Runnable() {
            @Override
            public void run() {
                mOnAnimationStartListeners.remove(onAnimationStartListener);
            }
        });
    }

    public String getCurrentCode() {
        return mCurrentCode;
    }

    public void addFirst(String code) {
        // Sent to the front of the queue so the code is inserted before an already queued tick can
        // pop the next code. It is kept only during an interruption.
        sendMessageAtFrontOfQueue(obtainMessage(ADD_FIRST_MSG, code));
    }

    public boolean hasAnimationToPlay(String code) {
        return mAnimationSet != null && mAnimationSet.containsType(code);
    }

    public boolean hasAnimationSequenceToPlay(String sequenceName) {
        return mAnimationSet != null && mAnimationSet.containsSequence(sequenceName);
    }

    public void replay(LinkedList<VideoFragment> videoFragments, FramesPlayerListener framesPlayerListener) {
        // The listener is stored at once on the calling thread, and the player is created when
        // REPLAY_MSG is handled ahead of other queued messages.
        mFramesPlayerListener = framesPlayerListener;
        sendMessageAtFrontOfQueue(obtainMessage(REPLAY_MSG, videoFragments));
    }

    public void stopReplay() {
        sendMessageAtFrontOfQueue(obtainMessage(STOP_REPLAY_MSG));
    }

    public void startListening() {
        // Talking and listening requests jump the queue, so they take effect before any pending
        // DRAW tick.
        sendMessageAtFrontOfQueue(obtainMessage(START_LISTENING_MSG));
    }

    public void stopListening() {
        sendMessageAtFrontOfQueue(obtainMessage(STOP_LISTENING_MSG));
    }

    public void startTalking() {
        sendMessageAtFrontOfQueue(obtainMessage(START_TALKING_MSG));
    }

    public void stopTalking() {
        sendMessageAtFrontOfQueue(obtainMessage(STOP_TALKING_MSG));
    }

    public void enableVoiceDemo() {
        // Demo-mode toggles also jump the queue, so interrupts already queued behind them are
        // judged by the new flag.
        sendMessageAtFrontOfQueue(obtainMessage(ENABLE_VOICE_DEMO));
    }

    public void disableVoiceDemo() {
        sendMessageAtFrontOfQueue(obtainMessage(DISABLE_VOICE_DEMO));
    }

    public void setStateChangedListener(StateChangeListener listener) {
        stateChangeListener = listener;
    }

    private void start(String animationType) {
        LinkedList<String> codes = new LinkedList<String>();
        codes.add(animationType);

        sendMessage(obtainMessage(START_MSG, codes));
    }

    private void sendDraw() {
        sendEmptyMessage(DRAW_MSG);
    }

    private void sendPostponedDraw(int delay) {
        sendEmptyMessageDelayed(DRAW_MSG, delay);
    }

    private void sendStop() {
        sendEmptyMessage(STOP_MSG);
    }

    private void sendPause(boolean useIdle) {
        sendMessage(obtainMessage(PAUSE_MSG, useIdle ? 1 : 0, 0));
    }

    private void sendResume() {
        sendEmptyMessage(RESUME_MSG);
    }

    private void startSplash() {
        sendEmptyMessage(START_SPLASH_MSG);
    }

    private void onCurrentAnimationTypeChange(String animationType) {
        // Compares references, so passing the same String object again notifies no one. Each
        // listener is called if its included set contains the type, and called again if its
        // excluded set lacks it. For example, included {wave} with excluded null fires only when
        // wave starts.
        if (mCurrentCode != animationType) {
            mCurrentCode = animationType;
            for (OnAnimationStartListener onAnimationStartListener: mOnAnimationStartListeners) {
                // Have included codes?
                Set<String> codes = onAnimationStartListener.getDispatchedCodes(true);
                Set<String> notCodes = onAnimationStartListener.getDispatchedCodes(false);
                if (codes != null && codes.contains(animationType)) {
                    onAnimationStartListener.onAnimationStart();
                }
                // have NOT included codes?
                if (notCodes != null && !notCodes.contains(animationType)) {
                    onAnimationStartListener.onAnimationStart();
                }
            }
        }
    }

    public void setOnFrameChangedListener(OnFrameChangedListener l) {
        mOnFrameChangedListener = l;
    }

    /**
     * The listener hears only real transitions, but mState is always assigned. START_MSG writes
     * mState directly and so bypasses this.
     */
    private void setState(State state) {
        Log.v(TAG,"setState: state=%s", state);

        if (mState != state && stateChangeListener != null) {
            stateChangeListener.onStateChanged(state);
        }

        mState = state;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            default: {
                break;
            }
            case START_MSG: {
                // IDLE is set silently, then setInterruptedCode switches to INTERACTIVITY and
                // notifies, so leaving the splash starts the queued code on the next tick.
                mState = State.IDLE;
                mScreenUpdater.setInterruptedCode((List<String>) msg.obj, false);
                break;
            }
            case STOP_MSG: {
                // Quits both executors and removes pending ticks. mIsRunning becomes false rather
                // than null, so the next START_SPLASH draws a single frame and resume() restarts
                // the tick loop.
                if (mDrawExecutor != null) {
                    mDrawExecutor.quit();
                }
                if (mLoadExecutor != null) {
                    mLoadExecutor.postDestroy();
                    mLoadExecutor.quit();
                }
                removeMessages(DRAW_MSG);
                mIsRunning = false;
                mDrawExecutor = null;
                mLoadExecutor = null;
                break;
            }
            case PAUSE_MSG: {
                // Ticks are cancelled only when executors exist. Sound is paused either way, and
                // arg1 carries useIdle.
                if (mDrawExecutor != null) {
                    removeMessages(DRAW_MSG);
                    mIsRunning = false;
                }
                if (msg.arg1 == 1) {
                    mScreenUpdater.setToIdle();
                }
                mInternalSoundPlayer.pause();

                break;
            }
            case RESUME_MSG: {
                // Resuming returns to idle unless replaying, so an interrupted animation does not
                // continue. The tick loop restarts only if it had stopped and executors exist.
                if (mState != State.REPLAYING) {
                    mScreenUpdater.setToIdle();
                }
                if (mDrawExecutor != null && !mIsRunning) {
                    mIsRunning = true;
                    sendDraw();
                }
                mInternalSoundPlayer.resume();

                break;
            }
            case DRAW_MSG: {
                // Each tick draws one frame and schedules the next only while mIsRunning is true.
                // For example, in TALKING state the next tick follows after 40 ms instead of 80.
                int delay = DELAY;
                if (mFramesPlayer != null) {
                    // False means no frames remain. The listener is told once, and playback falls
                    // back to idle.
                    if (!mFramesPlayer.onDraw()) {
                        if (mFramesPlayerListener != null) {
                            mFramesPlayerListener.onPlayingStop();
                            mFramesPlayerListener = null;
                        }
                        mFramesPlayer = null;
                        mScreenUpdater.setToIdle();
                    } else {
                        if (mFramesPlayer.mIsSpeaking) {
                            Log.v(TAG, "handleMessage: mIsSpeaking=%b", mFramesPlayer.mIsSpeaking);
                            delay = SPEAK_ANIMATION_DELAY;
                        }
                    }
                } else {
                    mScreenUpdater.onDraw();
                    if (isTalking()) {
                        delay = SPEAK_ANIMATION_DELAY;
                    }
                }
                if (mIsRunning) {
                    sendPostponedDraw(delay);
                }

                break;
            }
            case INTERRUPT_MSG: {
                // Dropped entirely in demo mode, although interrupt() has already set
                // mIsRepeating.
                if (!mIsDemoMode) { // ignore animation changes while record demo video
                    mScreenUpdater.setInterruptedCode((List<String>) msg.obj,
                            msg.arg1 > 0);
                }
                break;
            }
            case ADD_FIRST_MSG: {
                mScreenUpdater.addFirst((String)msg.obj);
                break;
            }
            case REPLAY_MSG: {
                // Creating the player is enough to divert ticks and loaded bitmaps. ScreenUpdater
                // keeps its fields but is not driven until the player is cleared.
                mFramesPlayer = new FramesPlayer((LinkedList<VideoFragment>) msg.obj);
                setState(State.REPLAYING);
                break;
            }
            case STOP_REPLAY_MSG: {
                // Ends replay without calling onPlayingStop.
                mFramesPlayerListener = null;
                mFramesPlayer = null;
                mScreenUpdater.setToIdle();
                break;
            }
            case START_LISTENING_MSG: {
                // The null check avoids unboxing mIsRunning before the first splash. Listening
                // starts only while ticking and not replaying, and talking below follows the same
                // rule.
                if (mIsRunning != null && mIsRunning && mFramesPlayer == null) {
                    mScreenUpdater.startListening();
                }
                break;
            }
            case STOP_LISTENING_MSG: {
                mScreenUpdater.stopListening();
                break;
            }
            case START_TALKING_MSG: {
                if (mIsRunning != null && mIsRunning && mFramesPlayer == null) {
                    mScreenUpdater.startTalking();
                }
                break;
            }
            case STOP_TALKING_MSG: {
                mScreenUpdater.stopTalking();
                break;
            }
            case START_SPLASH_MSG: {
                // Rebuilt on each surface creation with the AnimationSet's size and its listening
                // and splash image paths.
                mDrawExecutor = new DrawExecutor(mSurfaceHolder,
                        mContext,
                        mAnimationSet.getWidth(),
                        mAnimationSet.getHeight(),
                        mAnimationSet.getListeningScreenPath(),
                        mAnimationSet.getSplashScreenPath(),
                        mLayerManager);
                mLoadExecutor = new LoadExecutor(mContext, this, sIsBufferReuseSupported, mAnimationSet);
                mDrawExecutor.init();
                mLoadExecutor.init();
                // First surface starts the tick loop. A later surface only draws one frame here,
                // leaving the loop to resume().
                if (mIsRunning == null) { // isn't splashing yet
                    mIsRunning = true;
                    sendDraw();
                } else {
                    mScreenUpdater.onDraw();
                }
                break;
            }
            case ENABLE_VOICE_DEMO: {
                mIsDemoMode = true;
                break;
            }
            case DISABLE_VOICE_DEMO: {
                mIsDemoMode = false;
                break;
            }

        }
    }

    public String getCurrentAnimationTypeName() {
        return mScreenUpdater.getCurrentAnimationTypeName();
    }

    public boolean isSplashing() {
        return mState == State.SPLASH;
    }

    public boolean isTalking() {
        return mState == State.TALKING;
    }

    public List<String> getAnimationCodesBySequenceName(String name) {
        return mAnimationSet.getAnimationSequence(name);
    }

    public void setSoundLevelProvider(SoundLevelProvider soundLevelProvider) {
        mSoundLevelProvider = soundLevelProvider;
    }

    public void onActivityDestroyed() {
        // unsubscribe but keep external links to it
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
        }
    }

    public AnimationSet getAnimationSet() {
        return mAnimationSet;
    }

    public LayerManager getLayerManager() {
        return mLayerManager;
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    /**
     * Runs on the caller's thread. The layer manager always gets the new utensils, and the
     * loader's layer buffers get their ids only while a LoadExecutor exists.
     */
    public void updateAnimationLayers(Utensil[] pickedUtensils) {
        mLayerManager.updateLayers(pickedUtensils);

        ArrayList<String> picked = new ArrayList<String>();
        for (Utensil utensil : pickedUtensils) {
            picked.add(utensil.getId());
        }

        if (mLoadExecutor != null) {
            mLoadExecutor.updateLayerBuffers(picked);
        }
    }

    public interface OnAnimationStartListener {
        /**
         * 'included' param: if returning codes list is null - it will be ignored.
         * Non-null codes for included=true means - listener will listen only codes in the returning list;
         * for included=false - listener will listen any codes not in the returning list.
         * @param included whether the included or the excluded codes are requested
         * @return list or null
         */
        Set<String> getDispatchedCodes(boolean included);

        /**
         * Invoke at start type but before any FrameChange callbacks happen.
         */
        void onAnimationStart();

    }

    public interface FramesPlayerListener {
        void onPlayingStop();
    }

    public interface StateChangeListener {
        void onStateChanged(State state);

        /**
         * isPlaying is true when a starting animation has a sound, and is always true while
         * repeating.
         */
        void onSoundStateChanged(State state, boolean isPlaying);
    }

    /**
     * SPLASH shows the splash until start or an interrupt. IDLE plays DEFAULT_TYPE, INTERACTIVITY
     * plays queued codes, TALKING picks frames by sound level, LISTENING shows one still frame,
     * and REPLAYING lasts while FramesPlayer runs.
     */
    public enum State {
        SPLASH,
        IDLE,
        INTERACTIVITY,
        TALKING,
        LISTENING,
        REPLAYING,
    }

    /**
     * Live frame sequencer advanced once per tick by onDraw. It draws with one frame of lag: each
     * tick requests the next frame from LoadExecutor and draws the bitmap that setCurrentBitmap
     * stored since the previous tick.
     */
    public class ScreenUpdater {

        /**
         * Set from the interrupt's freeze flag. Once its codes end and the state leaves
         * INTERACTIVITY, onDraw stops advancing until talking, listening or a non-freeze interrupt
         * clears it.
         */
        private boolean mFreezeRequest;
        /**
         * Codes still to play, taken from the front. Null after setToIdle.
         */
        private List<String> mInterruptedCodes;
        private AnimationList mCurrentAnimationList;
        /**
         * Zero right after a list is chosen, which triggers its sound. After the increment it is
         * the 1-based frame being requested.
         */
        private int mCurrentFrameIndex;
        private List<AnimationLayer> mAnimationLayers;
        private Bitmap mCurrentBitmap;
        private String mRepeatedCode;
        /**
         * True when the last bitmap handed over was the listening frame, so LISTENING ticks draw
         * it instead of requesting it again.
         */
        private boolean mIsListeningBitmapSet = false;

        public void onDraw() {
            if (mState == State.SPLASH) {
                mDrawExecutor.postDrawSplash();
                return;
            }

            // Freeze: after a freeze interrupt finishes and the state becomes IDLE, every tick
            // returns here and the last drawn frame stays on screen.
            if (mState != State.INTERACTIVITY && mFreezeRequest) {
                Log.v(TAG, "onDraw: mFreezeRequest, mState=%s", mState);
                return;
            }

            // A new code is taken only after the current list has ended, so the codes play one
            // after another. For example, with queue [a, b], a plays to its last frame and then b
            // starts.
            if (mState == State.INTERACTIVITY && mInterruptedCodes != null &&
                    !mInterruptedCodes.isEmpty() && mCurrentAnimationList == null) {
                Log.v(TAG, "onDraw: next code");
                String code = mInterruptedCodes.remove(0);
                initAnimationListByType(code);
                // For repeating mode the last code of the sequence is the one to repeat
                if (mIsRepeating && mInterruptedCodes.isEmpty()) {
                    mRepeatedCode = code;
                }
            }

            if (mIsRepeating && mCurrentAnimationList == null) {
                Log.v(TAG, "onDraw: repeating %s", mRepeatedCode);
                initAnimationListByType(mRepeatedCode);
            }

            // in talk-mode mCurrentFrameIndex always means sound-level
            if (mState == State.TALKING) {
                // Level is requested in 1..mMaxSoundLevel, so level - 1 plus the increment below
                // loads frame = level and never passes the list's count. For example, level 5 sets
                // index 4, and frame 5 loads. Level 1 leaves the index at 0, so the starting-sound
                // step runs for that tick.
                int level = mSoundLevelProvider.getSoundLevel(1, mMaxSoundLevel);
                if (mCurrentAnimationList == null) {
                    initAnimationListByType(TALKING_TYPE);
                }
                mCurrentFrameIndex = level - 1;
            }

            // LISTENING shows one still image. The first tick requests the listening frame, and
            // later ticks redraw the stored bitmap once it has arrived.
            if (mState == State.LISTENING && mCurrentAnimationList == null) {

                // lookup a better way and use more tricky solution.
                if (!mIsListeningBitmapSet) {
                    ArrayList<AnimationLayer> animationLayers = mLayerManager.getLayers();
                    // threadsafe problem predicted: layers can be modified during image loading!
                    mLoadExecutor.postLoadBitmap(mAnimationSet.getListeningScreenPath(), animationLayers);
                } else {
                    if (mCurrentBitmap != null) {
                        // draw it
                        if (mDrawExecutor != null) {
                            mDrawExecutor.postDrawBitmap(mCurrentBitmap, mAnimationLayers);
                        }
                        // Without buffer reuse the bitmap is released after one draw, so further
                        // LISTENING ticks draw nothing new and request nothing, because
                        // mIsListeningBitmapSet stays true.
                        if (!sIsBufferReuseSupported) {
                            mCurrentBitmap = null;
                            mAnimationLayers = null;
                        }
                    }
                }
                return;
            }

            // Idle fallback for any tick where nothing else chose a list.
            if (mCurrentAnimationList == null) {
                initAnimationListByType(DEFAULT_TYPE);
            }

            // Sound runs only on the first frame of a list. A sound the player lacks is first
            // added from the sound directory if that file exists; a list with no sound stops the
            // previous one.
            boolean animationStarting = mCurrentAnimationList != null && mCurrentFrameIndex == 0;
            if (animationStarting) {
                String soundName = mCurrentAnimationList.getSound();
                if (soundName != null && mInternalSoundPlayer != null) {
                    if (!mInternalSoundPlayer.hasSound(soundName)) {
                        final File soundFile = new File(
                                AnimationSet.getSoundBaseDir(mContext),
                                soundName);
                        if (soundFile.exists()) {
                            mInternalSoundPlayer.addSound(soundFile);
                        }
                    }
                    mInternalSoundPlayer.play(soundName);
                } else {
                    mInternalSoundPlayer.stop();
                }
                if (mIsRepeating) {
                    if (stateChangeListener != null) {
                        stateChangeListener.onSoundStateChanged(mState, true);
                    }
                } else {
                    if (stateChangeListener != null) {
                        stateChangeListener.onSoundStateChanged(mState, soundName != null);
                    }

                }
            }

            mCurrentFrameIndex++;

            ArrayList<AnimationLayer> animationLayers = mLayerManager.getLayers();
            if (mOnFrameChangedListener != null) {
                if (isTalking()) {
                    mOnFrameChangedListener.onCyclicAnimationFrameChanged(mCurrentAnimationList, mCurrentFrameIndex, animationLayers);
                }
                else {
                    mOnFrameChangedListener.onFrameChanged(mCurrentAnimationList, mCurrentFrameIndex, animationLayers);
                }
            }

            // Frames are 1-based: a list of N frames requests 1..N, and on the tick the index
            // reaches N+1 the list is cleared. For example, with N = 3, ticks load frames 1, 2 and
            // 3, and the fourth tick ends the list so the next tick picks a new one.
            if (mCurrentFrameIndex <= mCurrentAnimationList.getCount()) {
                // todo: possible memory leak with overloading
                if (mLoadExecutor != null) {
                    mLoadExecutor.postLoadBitmap(mCurrentAnimationList, mCurrentFrameIndex, animationLayers);
                }
            } else {
                mCurrentAnimationList = null;
                // don't return to IDLE while there is interruption animation in sequences
                if ((mInterruptedCodes == null || mInterruptedCodes.isEmpty()) &&
                        mState == State.INTERACTIVITY && !mIsRepeating) {
                    Log.v(TAG, "onDraw: current animation ended. Starting idle animation");
                    setState(State.IDLE);
                }
            }

            // Draws the frame loaded in answer to an earlier tick, then forgets it so it is not
            // drawn twice. If the loader has not delivered yet, this tick shows nothing new.
            if (mCurrentBitmap != null) {
                // draw it
                if (mDrawExecutor != null) {
                    mDrawExecutor.postDrawBitmap(mCurrentBitmap, mAnimationLayers);
                }
                mCurrentBitmap = null;
                mAnimationLayers = null;
            } else {
                Log.v(TAG, "onDraw: nothing to draw");
            }

        }

        /**
         * Replaces the pending frame. Without buffer reuse, a frame that was never drawn is
         * recycled with its layer bitmaps before being overwritten.
         */
        public void setCurrentBitmap(Bitmap bitmap, List<AnimationLayer> animationLayers, boolean isListeningBitmap) {
            // recycling work buffer bitmaps
            if (mCurrentBitmap != null && !sIsBufferReuseSupported) {
                mCurrentBitmap.recycle();
            }

            if (mAnimationLayers != null && !sIsBufferReuseSupported) {
                for (AnimationLayer layer : mAnimationLayers) {
                    layer.recycleBitmap();
                }
            }

            mIsListeningBitmapSet = isListeningBitmap;

            mCurrentBitmap = bitmap;
            mAnimationLayers = animationLayers;
        }

        /**
         * Copies the codes into a mutable list, enters INTERACTIVITY and drops the current list,
         * so the next tick starts the first code at once. The freeze flag takes effect when these
         * codes run out.
         */
        public void setInterruptedCode(List<String> codes, boolean freeze) {
            Log.v(TAG, "setInterruptedCode: currentState=%s", mState);
            mFreezeRequest = freeze;
            mInterruptedCodes = new ArrayList<String>(codes);

            setState(State.INTERACTIVITY);
            mCurrentAnimationList = null;

            mDefaultAnimationType.resetPickList();
        }

        /**
         * Only applies during INTERACTIVITY. The code plays after the current list ends, ahead of
         * the remaining queue.
         */
        public void addFirst(String code) {
            if (mState == State.INTERACTIVITY) {
                mInterruptedCodes.add(0,code);
            }
        }

        public boolean isInteractable() {
            return mState != State.INTERACTIVITY && mState != State.SPLASH;
        }

        /**
         * Ignored during an interruption. Otherwise it clears freeze, stops sound and drops the
         * current list, so the next tick picks the speaking list, and startListening below does
         * the same for LISTENING.
         */
        public void startTalking() {
            if (mState != State.INTERACTIVITY) {
                mFreezeRequest = false;
                mCurrentAnimationList = null;
                mInternalSoundPlayer.stop();
                setState(State.TALKING);
                mDefaultAnimationType.resetPickList();
            }

        }

        public void startListening() {
            if (mState != State.INTERACTIVITY) {
                mFreezeRequest = false;
                mCurrentAnimationList = null;
                mInternalSoundPlayer.stop();
                setState(State.LISTENING);
                mDefaultAnimationType.resetPickList();
            }

        }

        /**
         * Goes through setToIdle, which also stops sound and clears the queue. stopListening only
         * changes state, and the null list then makes the next tick start idle.
         */
        public void stopTalking() {
            // create private field like private String mEndCode = default_type...
            if (mState == State.TALKING) {
                setToIdle();
            }
        }

        public void stopListening() {
            if (mState == State.LISTENING) {
                setState(State.IDLE);
            }
        }

        /**
         * Clears queued codes and the current list and stops sound, so the next tick starts
         * DEFAULT_TYPE. mFreezeRequest is left unchanged.
         */
        public void setToIdle() {
            if (mInterruptedCodes != null && !mInterruptedCodes.isEmpty()) {
                mInterruptedCodes.clear();
            }
            mInterruptedCodes = null;
            mCurrentAnimationList = null;
            if (mInternalSoundPlayer != null) {
                mInternalSoundPlayer.stop();
            }

            setState(State.IDLE);
        }

        public String getCurrentAnimationTypeName() {
            String name = null;
            if (mCurrentAnimationList != null) {
                name = mCurrentAnimationList.getAnimationTypeName();
            }
            return name;
        }

        /**
         * Demo mode takes the primary list, and otherwise a random list is taken. An unknown code
         * leaves the list as it was, which is null for every caller here. Statistics are logged as
         * type_list except while talking. The index is always reset to 0.
         */
        private void initAnimationListByType(String code) {
            AnimationType animationType = mAnimationSet.getAnimationType(code);
            if (animationType != null) {
                mCurrentAnimationList = mIsDemoMode ? animationType.getPrimaryAnimationList() : animationType.getRandomAnimationList();
            }
            if (mCurrentAnimationList != null) {
                onCurrentAnimationTypeChange(animationType.getName());
                if (!isTalking()) {
                    mStatisticsManager.logAnimationStart(animationType.getName() + "_" + mCurrentAnimationList.getName());
                }
            }
            mCurrentFrameIndex = 0;
        }

    }

    /**
     * Replays recorded VideoFragments. Each fragment holds FramesSets, and each set is a frame
     * range of an animation list with its own layers. onDraw walks the ranges frame by frame, and
     * getNextFramesSet starts a fragment's sound when its first set begins. Frames are drawn with
     * the same one-tick lag as ScreenUpdater.
     */
    private class FramesPlayer {

        private Bitmap mCurrentBitmap;
        private List<AnimationLayer> mAnimationLayers;

        private int mCurrentFrameIndex;
        private ListIterator<VideoFragment> mVideoFragmentsIterator;
        private ListIterator<FramesSet> mFramesSetIterator;
        private FramesSet mCurrentFramesSet;
        /**
         * Speaking flag of the fragment most recently entered. DRAW_MSG uses it to choose the 40
         * ms delay.
         */
        private boolean mIsSpeaking;

        private FramesPlayer(LinkedList<VideoFragment> videoFragments) {
            mVideoFragmentsIterator = videoFragments.listIterator();
        }

        /**
         * Returns true while frames remain. For example, a set with start 5 and finish 8 sets the
         * index to 4, ticks load frames 5 through 8, and the tick after 8 moves to the next set.
         */
        public boolean onDraw() {
            boolean result = false;
            if (mCurrentFramesSet != null &&
                    mCurrentFrameIndex >= mCurrentFramesSet.getFinishFrameIndex()) {
                mCurrentFramesSet = null;
            }

            if (mCurrentFramesSet == null) {
                mCurrentFramesSet = getNextFramesSet();
                if (mCurrentFramesSet != null) {
                    mCurrentFrameIndex = mCurrentFramesSet.getStartFrameIndex() - 1;
                }
            }

            // No further sets: the last pending frame is drawn and false ends the replay.
            if (mCurrentFramesSet == null) {
                if (mCurrentBitmap != null) {
                    if (mDrawExecutor != null) {
                        mDrawExecutor.postDrawBitmap(mCurrentBitmap, mAnimationLayers);
                    }
                    mCurrentBitmap = null;
                }
            } else {
                mCurrentFrameIndex++;

                if (mCurrentFrameIndex <= mCurrentFramesSet.getFinishFrameIndex()) {
                    if (mLoadExecutor != null) {
                        // todo: possible memory leak with overloading
                        Log.v(TAG, "onDraw: try to load frameIndex=%d", mCurrentFrameIndex);
                        mLoadExecutor.postLoadBitmap(
                                mCurrentFramesSet.getAnimationList(),
                                mCurrentFrameIndex,
                                mCurrentFramesSet.getAnimationLayers());
                    }
                }

                if (mCurrentBitmap != null) {
                    if (mDrawExecutor != null) {
                        mDrawExecutor.postDrawBitmap(mCurrentBitmap, mAnimationLayers);
                    }
                    mCurrentBitmap = null;
                    mAnimationLayers = null;
                }

                result = true;
            }
            return result;
        }

        /**
         * Same rule as ScreenUpdater's setter: without buffer reuse, an undrawn frame and its
         * layers are recycled before being replaced.
         */
        public void setCurrentBitmap(Bitmap bitmap, List<AnimationLayer> animationLayers) {
            // recycling work buffer bitmaps
            if (mCurrentBitmap != null && !sIsBufferReuseSupported) {
                mCurrentBitmap.recycle();
            }
            if (mAnimationLayers != null && !sIsBufferReuseSupported) {
                for (AnimationLayer layer : mAnimationLayers) {
                    layer.recycleBitmap();
                }
            }

            mCurrentBitmap = bitmap;
            mAnimationLayers = animationLayers;
        }

        /**
         * Returns the next set of the current fragment. When that fragment is used up, it advances
         * through fragments until one yields a set, playing that fragment's sound or stopping
         * sound if it has none. It returns null when every fragment has been used.
         */
        private FramesSet getNextFramesSet() {
            FramesSet result = null;

            if (mFramesSetIterator != null && mFramesSetIterator.hasNext()) {
                result = mFramesSetIterator.next();
            }
            else {

                VideoFragment videoFragment;
                String soundPath;
                while (result == null) {

                    if (mVideoFragmentsIterator != null && mVideoFragmentsIterator.hasNext()) {
                        videoFragment = mVideoFragmentsIterator.next();
                    } else {
                        videoFragment = null;
                    }

                    if (videoFragment == null) {
                        break;
                    }

                    mIsSpeaking = videoFragment.isSpeaking();
                    // A fragment with no sets leaves the old, already exhausted iterator in place,
                    // so result stays null and the loop moves on to the next fragment.
                    LinkedList<FramesSet> framesSet = videoFragment.getFramesSets();
                    if (framesSet != null && !framesSet.isEmpty()) {
                        mFramesSetIterator = framesSet.listIterator();
                    }

                    if (mFramesSetIterator != null && mFramesSetIterator.hasNext()) {
                        result = mFramesSetIterator.next();
                    }

                    if (result != null) {
                        if ((soundPath = videoFragment.getSoundPath()) != null) {
                            Log.v(TAG, "getNextFramesSet: soundPath=%s", soundPath);
                            // The player is addressed by file name only, so the sound must already
                            // be known to it under that name.
                            final String sound = new File(soundPath).getName();
                            if (sound != null && mInternalSoundPlayer != null) {
                                mInternalSoundPlayer.play(sound);
                            }
                        }
                        else {
                            if (mInternalSoundPlayer != null) {
                                mInternalSoundPlayer.stop();
                            }
                        }
                    }
                }
            }

            return result;
        }

    }
}
