/*
 * Runs the talking-character screen: it checks whether the downloaded animation content is
 * installed and, until it is, shows an installation dialog fragment and returns from onCreate
 * early, leaving the scene fields null. On the installed path it loads the animation set and
 * builds the animation engine, touch listener and aux-button controller. onStart then creates the
 * SceneController, whose onSceneStarted callback lazily builds the storages and managers and
 * reveals the toolbars. The video button drives a FrameLogController fed by the engine's frame
 * changes; stopping copies the frame log and waits for the WAV writer before offering the video
 * actions dialog, which can replay or generate a file once and hand it to a Share action. Any
 * fragment pushed on the back stack pauses the scene and hides the buttons, and an empty back
 * stack resumes it, so most lifecycle methods null-check and re-read the back stack count.
 */
package com.bridetro.talkingsmeshariki;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.bridetro.animation.FrameLogController;
import com.bridetro.sounds.WavFileWriteListener;
import com.bridetro.sounds.WavFileWriter;
import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.AnimationSet;
import com.bridetro.talkingsmeshariki.animation.auxanimation.AuxAnimationManager;
import com.bridetro.talkingsmeshariki.animation.auxanimation.AuxAnimationsButtonController;
import com.bridetro.talkingsmeshariki.animation.interactivity.InteractivityEventListener;
import com.bridetro.talkingsmeshariki.animation.interactivity.InteractivityListener;
import com.bridetro.talkingsmeshariki.animation.interactivity.InteractivityType;
import com.bridetro.talkingsmeshariki.banners.BannerClickCallback;
import com.bridetro.talkingsmeshariki.banners.BannerController;
import com.bridetro.talkingsmeshariki.cartoons.CartoonsMagazine;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.coins.RefillMethod;
import com.bridetro.talkingsmeshariki.coins.RefillMethodType;
import com.bridetro.talkingsmeshariki.dialog.InstallationDialogFragment;
import com.bridetro.talkingsmeshariki.dialog.InstallationErrorFactory;
import com.bridetro.talkingsmeshariki.dialog.PushStoryFactory;
import com.bridetro.talkingsmeshariki.dialog.VideoActionsFactory;
import com.bridetro.talkingsmeshariki.install.InstallationManager;
import com.bridetro.talkingsmeshariki.magazine.MagazineFragment;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallManager;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallService;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallStorage;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.purchases.PurchaseController;
import com.bridetro.talkingsmeshariki.push.PushService;
import com.bridetro.talkingsmeshariki.push.PushStorage;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.sounds.InternalSoundPlayer;
import com.bridetro.talkingsmeshariki.statistics.StatisticParameterValue;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.util.FileUtils;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.video.log.GenerateVideoController;
import com.bridetro.talkingsmeshariki.video.log.GenerateVideoTask;
import com.bridetro.talkingsmeshariki.video.log.VideoFragment;
import com.bridetro.talkingsmeshariki.video.share.EmailShare;
import com.bridetro.talkingsmeshariki.video.share.FacebookShare;
import com.bridetro.talkingsmeshariki.video.share.GalleryShare;
import com.bridetro.talkingsmeshariki.video.share.Share;
import com.bridetro.talkingsmeshariki.video.share.VKShare;
import com.bridetro.talkingsmeshariki.video.share.YoutubeShare;
import com.bridetro.talkingsmeshariki.view.CheckButton;
import com.bridetro.talkingsmeshariki.view.DialogFactory;
import com.bridetro.youtube.YouTubeController;
import com.bridetro.youtube.util.ApplicationUtils;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import net.wellevo.lib.MonetizationInitializer;
import net.wellevo.lib.exception.PurchaseException;

/**
 * Implements the callbacks of the WAV writer, scene, video generation, animation start,
 * interactivity and back stack, so each subsystem reports straight to this activity.
 */
public class TalkingSmesharikiActivity extends FragmentActivity implements WavFileWriteListener,
        SceneStatusListener, View.OnClickListener, GenerateVideoController.GenerateVideoListener,
        AnimationEngine.OnAnimationStartListener, InteractivityEventListener,
        FragmentManager.OnBackStackChangedListener {

    /** Action to open magazine */
    private static final String ACTION_OPEN_MAGAZINE = "com.bridetro.talkingsmeshariki.ACTION_OPEN_MAGAZINE";
    /** Name of folder with all animations */
    private static final String ANIMATIONS_DIR = "animations";
    public static final String ANIMATION_SET_FILE_NAME = "AnimationSet.xml";
    public static final String EXTRA_CLOSE_ALL_FRAGMENTS = "extra_close_all_fragments";

    /**
     * 4 * 1000 = 4000 ms; used whenever BANNER_RESUME_RUNNABLE is posted after focus returns,
     * after onResume, or when the back stack empties.
     */
    private final static long BANNER_RESUME_RUNNABLE_DELAY = 4 * 1000;

    /**
     * Single-element set returned by getDispatchedCodes(true); it is filled once in the static
     * block and shared by every instance.
     */
    private static final HashSet<String> sIdleCode = new HashSet<String>();
    static {
        sIdleCode.add("idle");
    }

    private static final String TAG = TalkingSmesharikiActivity.class.getSimpleName();

    public static final String COM_BRAVE_SHOW_TOAST = "com.bridetro.SHOW_TOAST";
    public static final String COM_BRAVE_SHOW_TOAST_TEXT = "com.bridetro.SHOW_TOAST.text";
    public static final String COM_BRAVE_UPDATE_BOTTOM = "com.bridetro.UPDATE_BOTTOM";

    private ImageButton mPromoAppsButton;
    private SceneController mSceneController;
    private SurfaceView mCharacterView;
    private int mWidth;
    private int mHeight;
    private AnimationSet mAnimationSet;
    private GenerateVideoController mGenerateVideoController;
    private String mLastVideoPath;
    private LinkedList<VideoFragment> frameLogCopy;
    private InternalSoundPlayer mSoundPlayer;
    private SkinsManager mSkinManager;
    private AuxAnimationsButtonController mAuxAnimationButtonsController;
    private String mSplashPath;
    private BannerController mBannerController;
    private AuxAnimationManager mAuxAnimationManager;
    /** Keeps progress of installing files task */
    private InstallationManager mInstallationManager;
    private FrameLogController mFrameLogController;
    private CheckButton mVideoButton;
    private PurchaseController mPurchaseController;
    private UtensilManager mUtensilManager;
    private OfferWallStorage mOWStorage;
    private OfferWallManager mOfferWallManager;
    private PushStorage mPushStorage;
    /**
     * Becomes true only inside the UI runnable posted by onSceneStarted; it gates toolbar updates
     * on focus change, the push story dialog, and whether onStop tears the scene down.
     */
    private boolean mSceneStarted = false;
    private RefillManager mRefillManager;
    private YouTubeController mYouTubeController;
    /**
     * Taken from EXTRA_CLOSE_ALL_FRAGMENTS in handleIntent; onStart pops the whole back stack once
     * when it is true and then clears it.
     */
    private boolean mCloseAllFragmentsOnStart = false;
    private ImageButton mMagazineButton;
    private PreferencesHelper mPreferences;
    private Handler mMainHandler;
    /**
     * Reset to false on every handled intent and set to true only by ACTION_OPEN_MAGAZINE.
     */
    private boolean mNeedToLaunchMagazine;

    /**
     * Run on the UI thread once the WAV writer reports that all samples are written. removeDialog
     * destroys the managed progress dialog rather than only hiding it, so the next showDialog
     * builds a fresh one.
     */
    private final Runnable SHOW_VIDEO_ACTIONS_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            removeDialog(DIALOG_PROGRESS_COLLECTING_SPEECH_ID);
            TalkingSmesharikiActivity.this.showDialog(DIALOG_VIDEO_ACTIONS_ID);
        }
    };

    private final Runnable BANNER_RESUME_RUNNABLE = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Keys for the managed dialogs; the two onCreateDialog overloads switch on them, so each value
     * must stay unique.
     */
    private static final int DIALOG_PROGRESS_COLLECTING_SPEECH_ID = 1;
    private static final int DIALOG_CAN_NOT_START_GOOGLE_IN_APP = 3;
    private static final int DIALOG_AUDIO_INPUT_INITIALIZATION_ERROR_ID = 8;
    private static final int DIALOG_PROGRESS_GENERATING_ID = 9;
    private static final int DIALOG_VIDEO_ACTIONS_ID = 10;
    private static final int DIALOG_VIDEO_SHARE_LINK_CONFIRMATION_ID = 11;
    private static final int DIALOG_SKIN_WILL_BE_DOWNLOADED = 13;
    private static final int DIALOG_YOUTUBE_UPLOAD = 15;
    private static final int DIALOG_PUSH_STORY = 17;
    private ScreenStateReceiver mScreenStateReceiver;

    private AnimationEngine mAnimationEngine;
    private InteractivityListener mInteractivityListener;

    /**
     * Wrapped in a Runnable so onAudioInputError can hand it to runOnUiThread and the dialog is
     * always shown on the UI thread.
     */
    private Runnable mAudioInputInitializationError = new Runnable() {
        @Override
        public void run() {
            TalkingSmesharikiActivity.this.showDialog(DIALOG_AUDIO_INPUT_INITIALIZATION_ERROR_ID);
        }
    };

    private static final String EXTRA_PRODUCT_CATEGORY = "com.bridetro.talkingsmeshariki.magazine.EXTRA_CATEGORY";

    /**
     * Called by the frame log controller when recording nears or reaches its end; the finished
     * case repeats what a manual stop in the video button handler does.
     */
    private FrameLogController.FrameLogListener mFrameLogListener = new FrameLogController.FrameLogListener() {

        @Override
        public void onRecordingIsGoingToFinish() {
            mVideoButton.startBlinking();
        }

        @Override
        public void onRecordingIsFinished() {
            onStopRecording();
            mVideoButton.setChecked(false);
            mVideoButton.stopBlinking();
        }
    };

    /**
     * requestWindowFeature is called before setContentView, since window features can no longer be
     * requested once content is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Keeps the screen on and hides the status bar for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);

        ApplicationUtils applicationUtils = new ApplicationUtils(getApplicationContext());

        mMainHandler = new Handler();
        mPreferences = new PreferencesHelper(this);

        // Broadcast related for transfer all old data to new version in case application update
        if (applicationUtils.isDebuggable() || !mPreferences.isCompatibilityUpdatePerformed()) {
            sendBroadcast(new Intent("com.bridetro.talkingsmeshariki.compatibility.ACTION_TRANSFER_DATA_TO_NEW_VERSION"));
        }

        mInstallationManager = InstallationManager.getInstance(this);
        // Read before the switch, because the IDLE case needs it to choose between starting
        // installation and falling through to the installed path.
        final boolean installed = mInstallationManager.isInstalled();

        final InstallationManager.InstallationState state = mInstallationManager.getInstallationState();
        // ERROR shows the dialog fragment in mode 1, while DOWNLOADING and UNPACKING show mode 0;
        // each of these returns at once, so none of the scene objects below are created and the
        // later lifecycle methods must cope with null fields.
        switch (state) {
            case ERROR: {
                InstallationDialogFragment.showFragment(getSupportFragmentManager(), 1);
                mPreferences.saveOldUserStatus(false);
                return;
            }
            case DOWNLOADING:
            case UNPACKING: {
                InstallationDialogFragment.showFragment(getSupportFragmentManager(), 0);
                mPreferences.saveOldUserStatus(false);
                return;
            }
            case IDLE: {
                if (!installed) {
                    // Whatever was stored before, FIRST_RUN ends up true after this block.
                    if (!mPreferences.getBoolean("FIRST_RUN", false)) {
                        mPreferences.putBoolean("FIRST_RUN", true);
                    }
                    final InstallationDialogFragment fragment = InstallationDialogFragment.showFragment(getSupportFragmentManager(), 0);
                    // hasToInstall decides whether startInstallation resumes earlier work or
                    // begins from scratch.
                    final boolean mustResume = mInstallationManager.hasToInstall();
                    mInstallationManager.setInstallationProgressListener(fragment);
                    mInstallationManager.startInstallation(mustResume);
                    mPreferences.saveOldUserStatus(false);
                    return;
                }
            }
            // fall through
            default: {
                // Reached from IDLE with content installed and from any other state: the manager
                // is reset, and if it still reports work to do, installation resumes and onCreate
                // returns early.
                mInstallationManager.reset();

                if (mInstallationManager.hasToInstall()) {
                    final InstallationDialogFragment progressFragment = InstallationDialogFragment.showFragment(getSupportFragmentManager(), 0);
                    mInstallationManager.setInstallationProgressListener(progressFragment);
                    mInstallationManager.startInstallation(true);
                    return;
                } else {
                    // The old-user flag is written as true only when nothing was stored before;
                    // every installation path above stores false instead.
                    if (!mPreferences.hasOldUserStatus()) {
                        mPreferences.saveOldUserStatus(true);
                    }
                    if (getResources().getBoolean(R.bool.pushes_enabled)) {
                        startService(PushService.getStartUpdateIntent(this));
                    }
                }
            }
        }

        // From here on the content is installed, so the splash is hidden and the scene objects are
        // built.
        findViewById(R.id.installation_splash).setVisibility(View.GONE);

        final File rootDir = getExternalFilesDir(null);

        final File animationFolder = new File(rootDir, getString(R.string.animations_dir));
        final File animationSetFile = new File(rootDir, getString(R.string.animation_set_xml_path));

        mCharacterView = (SurfaceView) findViewById(R.id.view_character);
        mSoundPlayer = InternalSoundPlayer.getInstance(getApplicationContext());
        mSkinManager = SkinsManager.getInstance(getApplicationContext());
        // Initialized only once: true when exactly one skin exists, false with more than one, and
        // left unset when there are none, so a later start checks again.
        if (!mPreferences.hasValue("key_listening_updated")) {
            if (mSkinManager.getSkins().length == 1) {
                mPreferences.setBoolean("key_listening_updated", true);
            } else if (mSkinManager.getSkins().length > 1) {
                mPreferences.setBoolean("key_listening_updated", false);
            }
        }

        mAnimationSet = AnimationSet.getAnimationSet(getApplicationContext(),
                animationSetFile.getAbsolutePath(), animationFolder.getAbsolutePath(),
                mSkinManager.getCurrentSkinId());

        // The animation set's size is reused for video generation and for the interactivity
        // listener; the splash path becomes the video's opening frame.
        mWidth = mAnimationSet.getWidth();
        mHeight = mAnimationSet.getHeight();
        mSplashPath = mAnimationSet.getVideoSplashPath();

        mAnimationEngine = new AnimationEngine(mCharacterView, mAnimationSet, mSoundPlayer,
                StatisticsManager.getInstance(getApplicationContext()));

        final Display display = getWindow().getWindowManager().getDefaultDisplay();
        final int screenWidth;
        // Display.getSize exists from HONEYCOMB_MR2 (API 13) on; older releases fall back to the
        // older getWidth call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final Point outSize = new Point();
            display.getSize(outSize);
            screenWidth = outSize.x;
        } else {
            screenWidth = display.getWidth();
        }

        // The instance is not kept, so only its construction matters here; a PurchaseException is
        // logged and startup goes on.
        try {
            final MonetizationInitializer mi = new MonetizationInitializer(getApplicationContext());
        } catch (PurchaseException e) {
            Log.e(TAG, "monetizationInitializer error", e);
        }

        // The listener gets both the animation size and the screen width, and is installed as the
        // view's touch listener right after.
        mInteractivityListener = new InteractivityListener(this, mCharacterView,
                mAnimationEngine, mAnimationSet.getWidth(), mAnimationSet.getHeight(), screenWidth, this);
        mCharacterView.setOnTouchListener(mInteractivityListener);


        mVideoButton = (CheckButton) findViewById(R.id.btn_video);

        mAuxAnimationManager = new AuxAnimationManager(getApplicationContext());
        mAuxAnimationButtonsController = new AuxAnimationsButtonController(this,
                mAnimationEngine, mPreferences, StatisticsManager.getInstance(getApplicationContext()),
                mAuxAnimationManager);

        // Hardware volume keys adjust STREAM_MUSIC while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mPurchaseController = new PurchaseController(this);

        mYouTubeController = new YouTubeController(
                getResources().getStringArray(R.array.youtube_upload_keywords), applicationUtils,
                getString(R.string.youtube_app_id), getString(R.string.youtube_company_name));

        mPromoAppsButton = (ImageButton) findViewById(R.id.btn_cartoons);
        mPromoAppsButton.setOnClickListener(this);

        mMagazineButton = (ImageButton) findViewById(R.id.magazine_button);
        mMagazineButton.setOnClickListener(this);

        // onAnimationStart removes this listener again, so it reacts only to the first animation
        // start after it is registered.
        mAnimationEngine.addOnAnimationStartListener(this);
        // The banner controller exists only when the banners_enabled resource is true; every later
        // use null-checks it.
        if (getResources().getBoolean(R.bool.banners_enabled)) {
            mBannerController = new BannerController(this, new BannerClickCallback(
                    StatisticsManager.getInstance(getApplicationContext())), mPreferences.getPrefs());
        }

        // Counted only on the installed path, since every installation branch above returns before
        // this line.
        mPreferences.increaseStartCount();

        // Tapjoy logging follows the debuggable flag, and the connect request runs only when the
        // tapjoy_enabled resource is true.
        if (getResources().getBoolean(R.bool.tapjoy_enabled)) {
            // prepare tapjoy
            TapjoyConnect.enableLogging(applicationUtils.isDebuggable());
            TapjoyConnect.requestTapjoyConnect(
                    TalkingSmesharikiActivity.this,
                    "YOUR_TAPJOY_APP_ID",
                    "YOUR_TAPJOY_SECRET_KEY");
        }

        // disable recording buttons for demo version
        final View topButtonContainer = findViewById(R.id.top_aux_buttons_container);

        // Demo builds hide the record and bag containers in the top panel.
        if (getResources().getBoolean(R.bool.is_demo_version)) {
            final View recordButtonContainer = topButtonContainer.findViewById(R.id.btn_record_container);
            final View bagButtonContainer = topButtonContainer.findViewById(R.id.btn_bag_container);
            recordButtonContainer.setVisibility(View.GONE);
            bagButtonContainer.setVisibility(View.GONE);
        }

        // Paired with the removal in onDestroy; onBackStackChanged pauses and resumes the scene as
        // fragments come and go.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // The launch intent goes through the same handling as the later intents delivered to
        // onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);

        super.onNewIntent(intent);
    }

    /**
     * Logs push taps, records the close-all-fragments request, opens the upload dialog for a
     * refill extra, and then dispatches the action. The refill extra is only honored once
     * mRefillManager exists, which onSceneStarted creates, so it is ignored on a cold launch.
     */
    private void handleIntent(Intent intent) {
        mNeedToLaunchMagazine = false;
        final boolean isPushNotification = intent.hasCategory("com.bridetro.talkingsmeshariki.push.NOTIFICATION");
        if (isPushNotification) {
            final String id = intent.getStringExtra("extra_push_id");
            StatisticsManager.getInstance(getApplicationContext()).logPushTap(id);
        }

        if (intent.hasExtra(EXTRA_CLOSE_ALL_FRAGMENTS)) {
            mCloseAllFragmentsOnStart = intent.getBooleanExtra(EXTRA_CLOSE_ALL_FRAGMENTS, false);
        }

        if (intent.hasExtra("extra_refill_method_id")
                && mRefillManager != null) {
            final String refillMethodId = intent.getStringExtra(
                    "extra_refill_method_id");
            final RefillMethod method = mRefillManager.getRefillMethod(refillMethodId);
            if (method.getRefillMethodType() == RefillMethodType.YOUTUBE_UPLOAD) {
                showDialog(DIALOG_YOUTUBE_UPLOAD, intent.getExtras());
            }
        }

        handleAction(intent);
    }

    /**
     * The action is compared case-insensitively. Opening the magazine is posted to the main
     * handler as a ShowPushStoryRunnable, which keeps retrying until the scene has started.
     */
    private void handleAction(Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            Log.v(TAG, "handleAction: %s", action);
            if (action.equalsIgnoreCase(ACTION_OPEN_MAGAZINE)) {
                final Bundle extras = intent.getExtras();
                mNeedToLaunchMagazine = true;
                final ShowPushStoryRunnable runnable = new ShowPushStoryRunnable(extras);
                mMainHandler.post(runnable);
            }
        }
    }

    /**
     * There are three cases. An existing non-empty file at mLastVideoPath is shared again at once.
     * With no generation running, a new temporary path is chosen and generation starts. While a
     * generation is already running, the request does nothing. The controller is assigned before
     * showDialog because onCreateDialog builds the progress dialog from it.
     */
    private void generateVideoAndShare(Share action) {
        if (FileUtils.isFileExistNonEmpty(mLastVideoPath)) {
            Log.d(TAG, "Video file [%s] is already created, executing action",
                    mLastVideoPath);
            action.execute(mLastVideoPath, this);
        } else if (mGenerateVideoController == null) {
            mLastVideoPath = FileUtils.getTempVideoPath(this);
            VideoFragment[] array = frameLogCopy.toArray(new VideoFragment[0]);

            GenerateVideoTask generateVideoTask = new GenerateVideoTask(
                    getApplicationContext(), mWidth, mHeight, action, array, mSplashPath,
                    mLastVideoPath);

            mGenerateVideoController = new GenerateVideoController(generateVideoTask, this);
            showDialog(DIALOG_PROGRESS_GENERATING_ID);
            mGenerateVideoController.start();
        }
    }

    /**
     * The scene is paused or resumed only while no fragment is on the back stack. After the scene
     * has started, the toolbar update runs as a UI runnable that checks the stack count again. The
     * fullscreen flag is reapplied one second after focus returns.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        Log.v(TAG, "onWindowFocusChanged: hasFocus=%b", hasFocus);
        super.onWindowFocusChanged(hasFocus);

        final FragmentManager manager = getSupportFragmentManager();
        final int fragmentsStackCount = manager.getBackStackEntryCount();
        if (fragmentsStackCount == 0) {
            if (hasFocus) {
                if (mSceneController != null) {
                    mSceneController.resume();
                }
            } else {
                if (mSceneController != null) {
                    mSceneController.pause();
                }
            }
        }

        if (mSceneStarted) {
            mAuxAnimationButtonsController.onActivityPause();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final FragmentManager manager = getSupportFragmentManager();
                    final int fragmentsStackCount = manager.getBackStackEntryCount();
                    if (fragmentsStackCount > 0) {
                        return;
                    }

                    final View topPanel = findViewById(R.id.top_aux_buttons_container);
                    final View bottomPanel = findViewById(R.id.bottom_aux_buttons_container);

                    // Any Throwable from the top panel is logged, including a null view, so the
                    // rest of the runnable still runs.
                    try {
                        topPanel.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                    } catch (Throwable t) {
                        Log.w(TAG, "onWindowFocusChanged::Runnable::run: ", t);
                    }

                    mAuxAnimationButtonsController.displayToolbar();
                    // During replay the bottom panel and magazine button stay hidden even with
                    // focus; onReplayStop shows them again.
                    bottomPanel.setVisibility(hasFocus && !mAnimationEngine.isReplayMode() ? View.VISIBLE : View.GONE);
                    mMagazineButton.setVisibility(hasFocus && !mAnimationEngine.isReplayMode() ? View.VISIBLE : View.GONE);

                    // resume banner
                    if (hasFocus) {
                        mMainHandler.postDelayed(BANNER_RESUME_RUNNABLE, BANNER_RESUME_RUNNABLE_DELAY);
                    } else {
                        mMainHandler.removeCallbacks(BANNER_RESUME_RUNNABLE);
                    }
                }
            });
        }

        if (hasFocus) {
            final View decorView = getWindow().getDecorView();
            decorView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, " Window has focus");
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }, 1000);
        }
    }

    /**
     * Undoes what onPlay hid and reopens the video actions dialog, so the user can choose another
     * action for the same recording.
     */
    private void onReplayStop() {
        mAnimationEngine.stopReplay();
        findViewById(R.id.btn_cartoons).setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_aux_buttons_container).setVisibility(View.VISIBLE);
        showDialog(DIALOG_VIDEO_ACTIONS_ID);
    }

    @Override
    public void onBackPressed() {
        // While a replay runs, Back stops it and unchecks the video button instead of leaving or
        // popping a fragment.
        if (mAnimationEngine != null && mAnimationEngine.isReplayMode()) {
            onReplayStop();
            mVideoButton.setChecked(false);
        } else {
            final FragmentManager manager = getSupportFragmentManager();
            manager.getBackStackEntryCount();
            super.onBackPressed();
        }
    }

    /**
     * Called from another thread when all samples has been written
     */
    @Override
    public void samplesWritten() {
        Log.v(TAG, "samplesWritten");
        // Moves the swap from the speech-collecting progress dialog to the video actions dialog
        // onto the UI thread.
        runOnUiThread(SHOW_VIDEO_ACTIONS_RUNNABLE);
    }

    /**
     * Each storage and manager is built only while its field is null, so repeated scene starts
     * reuse them. updateAnimationLayers needs mUtensilManager and runs right after it is created.
     * A new CoinKeeper is made on each call, but it is only used when RefillManager is first
     * created.
     */
    @Override
    public void onSceneStarted() {
        if (mOWStorage == null) {
            mOWStorage = new OfferWallStorage(this);
            mOWStorage.loadFromFile();
        }

        if (mOfferWallManager == null) {
            mOfferWallManager = new OfferWallManager(this, mOWStorage);
        }

        if (mPushStorage == null) {
            mPushStorage = new PushStorage(this);
            mPushStorage.loadFromFile();
        }

        if (mUtensilManager == null) {
            mUtensilManager = new UtensilManager(getApplicationContext());
            updateAnimationLayers();
        }

        final CoinKeeper coinKeeper = new CoinKeeper(this);
        if (mRefillManager == null) {
            mRefillManager = new RefillManager(this, coinKeeper);
            mRefillManager.performPendingReward();
        }

        mAuxAnimationButtonsController.setUtensilManager(mUtensilManager);
        mAuxAnimationButtonsController.setSkinsManager(mSkinManager);

        // mSceneStarted is set inside this runnable, so other code sees it true only after the
        // runnable has run. If the window has already lost focus by then, the scene is paused
        // again at once.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.v(TAG, "onSceneStarted: run: sceneStarted");

                final View topPanel = findViewById(R.id.top_aux_buttons_container);

                try {
                    topPanel.setVisibility(View.VISIBLE);
                } catch (Throwable t) {
                    Log.w(TAG, "onWindowFocusChanged::Runnable::run: ", t);
                }
                mMagazineButton.setVisibility(View.VISIBLE);
                mAuxAnimationButtonsController.show();
                mSceneStarted = true;

                if (mScreenStateReceiver != null) {
                    mScreenStateReceiver.setSceneStarted(mSceneStarted);
                }

                if (!hasWindowFocus() && mSceneController != null) {
                    mSceneController.pause();
                }
            }
        });
    }

    @Override
    public void onAudioInputError() {
        runOnUiThread(mAudioInputInitializationError);
    }

    /**
     * Both buttons open a fragment on the back stack; the magazine starts with empty arguments.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cartoons) {
            startCartoonsMagazine();
        } else if (v.getId() == R.id.magazine_button) {
            startMagazine(new Bundle());
        }
    }

    /**
     * Replaces the fragment container and pushes the entry "cartoons". A stack count of one then
     * makes onBackStackChanged hide the buttons and pause the scene.
     */
    private void startCartoonsMagazine() {
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = manager.beginTransaction();

        final CartoonsMagazine magazineFragment = new CartoonsMagazine();
        fragmentTransaction.replace(R.id.fragment_container, magazineFragment);
        fragmentTransaction.addToBackStack("cartoons");

        fragmentTransaction.commit();
    }

    /**
     * Depends on mRefillManager for the coin keeper, so it needs onSceneStarted to have run first;
     * the given extras become the fragment's arguments.
     */
    private void startMagazine(Bundle extras) {
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = manager.beginTransaction();

        final MagazineFragment magazineFragment = new MagazineFragment();
        magazineFragment.setArguments(extras);
        magazineFragment.setCoinKeeper(mRefillManager.getCoinKeeper());

        magazineFragment.setProductManager(mPurchaseController.getProductManager());
        fragmentTransaction.replace(R.id.fragment_container, magazineFragment);
        fragmentTransaction.addToBackStack("categories");
        fragmentTransaction.commit();
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();

        // The "Installation" view is logged on each start until the content is installed.
        if (!mInstallationManager.isInstalled()) {
            StatisticsManager.getInstance(getApplicationContext()).logView("Installation");
        }

        // The engine can be null here after onStop tore down a scene that never started; it is
        // rebuilt and handed to the controllers that held the old one.
        if (mAnimationEngine == null && mAnimationSet != null) {
            mAnimationEngine = new AnimationEngine(mCharacterView, mAnimationSet, mSoundPlayer,
                    StatisticsManager.getInstance(getApplicationContext()));

            mAnimationEngine.addOnAnimationStartListener(this);
            mAuxAnimationButtonsController.setAnimationEngine(mAnimationEngine);
            mInteractivityListener.setAnimationEngine(mAnimationEngine);

        } else if (mAnimationEngine == null) {
            // A null engine without an animation set means onCreate returned early, and
            // nothing below can run without the scene objects.
            return;
        }

        // An existing scene controller is only told about the start when no fragment covers it;
        // otherwise a new one is created and started with this activity as its listener.
        if (mSceneController != null) {

            final FragmentManager manager = getSupportFragmentManager();
            if (manager.getBackStackEntryCount() == 0) {
                StatisticsManager.getInstance(getApplicationContext()).logView("Main");
                mSceneController.onStartActivity();
            }
        } else {
            StatisticsManager.getInstance(getApplicationContext()).logView("Main");
            mSceneController = new SceneController(mAnimationEngine, this.getApplicationContext(),
                    InternalSoundPlayer.getInstance(this), StatisticsManager.getInstance(getApplicationContext()),
                    mPreferences);

            mSceneController.start(this);
        }

        // The receiver is created once but registered on every start and unregistered in onStop,
        // and it is given the current controller each time, since that may have been replaced.
        if (mScreenStateReceiver == null) {
            mScreenStateReceiver = new ScreenStateReceiver(this);
        }
        mScreenStateReceiver.setSceneController(mSceneController);
        mScreenStateReceiver.setSceneStarted(mSceneStarted);
        mScreenStateReceiver.register();

        // The frame log controller is built around the scene controller present at that time, and
        // again when onStop has torn that scene controller down.
        if (mFrameLogController == null) {
            mFrameLogController = new FrameLogController(mSceneController,
                    mAuxAnimationButtonsController, mFrameLogListener);
        }

        // The engine reports every frame change to the frame log controller, which records only
        // between startRecording and stopRecording.
        mAnimationEngine.setOnFrameChangedListener(mFrameLogController);
        mVideoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checked state is the toggle. Unchecked starts recording. Checked stops
                // either the replay or the recording, depending on the engine's replay mode.
                if (!mVideoButton.isChecked()) {
                    onStartRecording();
                    mVideoButton.setChecked(true);
                } else {
                    if (mAnimationEngine.isReplayMode()) {
                        onReplayStop();
                    } else {
                        onStopRecording();
                    }
                    mVideoButton.setChecked(false);
                    mVideoButton.stopBlinking();
                }
            }
        });

        // mOfferWallManager is only set once the scene has started, so the offer wall service
        // cannot be started before that.
        if (mOfferWallManager != null && mPreferences.hasOfferUpdates()) {
            startService(OfferWallService.getStartServiceIntent(this));
        }

        if (mCloseAllFragmentsOnStart) {
            // popBackStackImmediate returns false once nothing is left to pop, so this loop
            // empties the whole back stack synchronously.
            while (getSupportFragmentManager().popBackStackImmediate()) {

            }
            mCloseAllFragmentsOnStart = false;
        }
    }

    /**
     * The frame log and the scene's own recording start together; onStopRecording stops both.
     */
    private void onStartRecording() {
        Log.v(TAG, "Started recording frames");
        mFrameLogController.startRecording();
        mSceneController.startRecording();
    }

    /**
     * Audio and recording stop, the current aux animation finishes, and the engine pauses. The
     * video fragments are copied into a new list before the frame log is stopped, dumped and
     * cleaned, and that copy is what replay and video generation use afterwards.
     */
    private void onStopRecording() {
        Log.v(TAG, "Finished recording frames");

        mSceneController.stopAnyAudio();
        mSceneController.stopRecording();

        mAuxAnimationButtonsController.finishCurrentAnimation();
        mAnimationEngine.pause(true);

        frameLogCopy = new LinkedList<VideoFragment>(mFrameLogController.getFrameLog().getVideoFragments());
        mFrameLogController.stopRecording();
        mFrameLogController.getFrameLog().dump();
        mFrameLogController.clean();
        WavFileWriter wavFileWriter = mSceneController.getWavFileWriter();
        // If the WAV writer has already finished, the actions dialog opens at once. Otherwise this
        // activity becomes its listener and samplesWritten replaces the progress dialog later.
        if (wavFileWriter.isFinished()) {
            showDialog(DIALOG_VIDEO_ACTIONS_ID);
        } else {
            wavFileWriter.setListener(this);
            showDialog(DIALOG_PROGRESS_COLLECTING_SPEECH_ID);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        // A null scene controller means onCreate returned early or onStop tore the scene down. On
        // the installed path the purchase and aux controllers exist whenever the scene controller
        // does.
        if (mSceneController != null) {
            mSceneController.pause();
            mPurchaseController.onActivityPause();
            mAuxAnimationButtonsController.onActivityPause();

            mMainHandler.removeCallbacks(BANNER_RESUME_RUNNABLE);

            if (mBannerController != null) {
                mBannerController.onActivityPause();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume: sceneStarted=%b", mSceneStarted);
        // The scene is only touched while no fragment is shown. Pending refill rewards are granted
        // first. The scene resumes only with window focus; without focus a started scene is kept
        // paused.
        if (mSceneController != null) {
            final FragmentManager manager = getSupportFragmentManager();
            if (manager.getBackStackEntryCount() == 0) {
                if (mRefillManager != null) {
                    mRefillManager.performPendingReward();
                }

                if (hasWindowFocus()) {
                    mSceneController.resume();
                } else if (mSceneStarted) {
                    mSceneController.pause();
                }

                if (mBannerController != null) {
                    mBannerController.onActivityResume();
                }
                mMainHandler.postDelayed(BANNER_RESUME_RUNNABLE, BANNER_RESUME_RUNNABLE_DELAY);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        Log.v(TAG, "onSaveInstanceState");

        // A null bundle is replaced so the statistics manager always has somewhere to write its
        // state.
        if (bundle == null) {
            bundle = new Bundle();
        }

        StatisticsManager.getInstance(getApplicationContext()).onSaveInstanceState(bundle);

        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        Log.v(TAG, "onRestoreInstanceState");

        // Both the statistics state and the superclass restore are skipped when no bundle is
        // given.
        if (bundle != null) {
            StatisticsManager.getInstance(getApplicationContext()).onRestoreInstanceState(bundle);
            super.onRestoreInstanceState(bundle);
        }
    }

    /**
     * This overload handles the dialogs that need arguments. Other ids go to the superclass, which
     * for the platform Activity delegates to the one-argument overload below.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_VIDEO_SHARE_LINK_CONFIRMATION_ID: {
                // Without arguments or without key_watch_url there is no link to share, so the
                // superclass decides.
                if (args == null) {
                    dialog = super.onCreateDialog(id, args);
                } else {
                    final String watchUrl = args.getString("key_watch_url");
                    if (watchUrl == null) {
                        dialog = super.onCreateDialog(id, args);
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(false);
                        builder.setMessage(R.string.video_share_link_confirmation_message);

                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Shares the watch URL as plain text through the system chooser.
                                final Intent it = new Intent(Intent.ACTION_SEND);
                                it.putExtra(Intent.EXTRA_TEXT, watchUrl);
                                it.setType("text/plain");
                                startActivity(Intent.createChooser(it, getResources().getString(R.string.youtube_share_youtube_link_via)));
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialog = builder.create();
                    }
                }
                break;
            }
            case DIALOG_YOUTUBE_UPLOAD: {
                dialog = DialogFactory.getYouTubeUploadAlert(this, args);
                break;
            }
            case DIALOG_SKIN_WILL_BE_DOWNLOADED:{
                dialog = null;
                break;
            }
            // The OK listener opens the magazine with the same extras that built the story.
            case DIALOG_PUSH_STORY: {
                dialog = PushStoryFactory.getMagazineStory(this, args, new PushStoryOkListener(args));
                break;
            }
            default: {
                dialog = super.onCreateDialog(id, args);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS_COLLECTING_SPEECH_ID: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.progress_collecting_speech));
                break;
            }
            case DIALOG_PROGRESS_GENERATING_ID: {
                // Requires mGenerateVideoController to be set; generateVideoAndShare assigns it
                // before showing this dialog, and onGenerateVideoDone or Cancel remove the dialog
                // when they clear the field.
                dialog = mGenerateVideoController.getDialog(this);
                break;
            }
            case DIALOG_CAN_NOT_START_GOOGLE_IN_APP: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.payment_can_not_start_google_in_dialog_message));
                // Any key press dismisses the dialog and is consumed.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        dialog.dismiss();
                        return true;
                    }
                });

                dialog = builder.create();
                break;
            }
            case DIALOG_VIDEO_ACTIONS_ID: {
                dialog = getVideoActionsDialog();
                break;
            }
            case DIALOG_AUDIO_INPUT_INITIALIZATION_ERROR_ID: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(R.string.audio_input_initialization_error);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog cannot be cancelled, so its only way out ends the whole
                        // process.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

                dialog = builder.create();

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Releases the scene controller, stops the sound player, deletes the last generated video,
     * drops the frame log controller and detaches the touch listener. Each field is null-checked,
     * since onCreate may have returned before creating them.
     */
    private void cleanResources() {
        if (mSceneController != null) {
            mSceneController.onActivityDestroy();
            mSceneController = null;
        }

        if (mSoundPlayer != null) {
            mSoundPlayer.stop();
            mSoundPlayer = null;
        }

        FileUtils.delete(mLastVideoPath);

        mFrameLogController = null;

        if (mCharacterView != null) {
            mCharacterView.setOnTouchListener(null);
            mCharacterView = null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Release all model objects
        cleanResources();

        // Each teardown is null-guarded for the same early-return case. Removing the back stack
        // listener pairs with its registration in onCreate.
        if (mAnimationEngine != null) {
            mAnimationEngine.onActivityDestroyed();
        }
        mAnimationEngine = null;

        if (mAuxAnimationButtonsController != null) {
            mAuxAnimationButtonsController.onActivityDestroy();
            mAuxAnimationButtonsController = null;
        }

        if (mInteractivityListener != null) {
            mInteractivityListener.onActivityDestroy();
        }
        mInteractivityListener = null;

        if (mPurchaseController != null) {
            mPurchaseController.getProductManager().setPurchaseListener(null);
        }

        if (mBannerController != null) {
            mBannerController.onActivityDestroy();
        }

        getSupportFragmentManager().removeOnBackStackChangedListener(this);

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        // onActivityStop is always sent to an existing controller; the full teardown happens only
        // when the scene never started.
        if (mSceneController != null) {
            mSceneController.onActivityStop();
            // If the scene never got to start, the controller, its frame log and the engine are
            // torn down at stop. onStart then rebuilds them around a new scene controller.
            if (!mSceneStarted) {
                mSceneController.onActivityDestroy();
                mSceneController = null;
                mFrameLogController = null;
                mAnimationEngine.onActivityDestroyed();
                mAnimationEngine = null;
            }
        }

        // Balances the register call made on every onStart.
        if (mScreenStateReceiver != null) {
            mScreenStateReceiver.unRegister();
        }

        // The installation progress listener attached in onCreate is detached while the activity
        // is stopped.
        if (mInstallationManager != null) {
            mInstallationManager.setInstallationProgressListener(null);
        }

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.v(TAG, "onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);

        final StatisticParameterValue value;

        // E-mail and VK share results are consumed here without reaching the superclass; every
        // other request code is passed on.
        if (requestCode == EmailShare.SHARE_VIA_EMAIL_REQUEST) {
            value = StatisticParameterValue.OK;

        } else if (requestCode == VKShare.SHARE_VIA_VK_REQUEST) {
            value = StatisticParameterValue.OK;

        } else {
            // Only the e-mail and VK share requests are handled here. All other results go to the
            // superclass.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
    }

    /**
     * Cancelling the installation error dialog resets the installation manager and closes the
     * activity.
     */
    private Dialog getInstallationErrorDialog() {
        final InstallationErrorFactory.InstallationErrorListener listener = new InstallationErrorFactory.InstallationErrorListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mInstallationManager.reset();
                finish();
            }
        };

        return InstallationErrorFactory.getDialog(this, listener);
    }

    /**
     * Every share choice goes through generateVideoAndShare, so the first choice generates the
     * file and later ones reuse it until onCancel deletes it.
     */
    private Dialog getVideoActionsDialog() {
        final VideoActionsFactory.VideoActionsListener listener = new VideoActionsFactory.VideoActionsListener() {

            @Override
            public void onSendViaEmail(Dialog dialog) {
                generateVideoAndShare(new EmailShare());
            }

            @Override
            public void onSaveToGallery(Dialog dialog) {
                generateVideoAndShare(new GalleryShare());
            }

            @Override
            public void onPostToYoutube(Dialog dialog) {
                generateVideoAndShare(new YoutubeShare(mYouTubeController,
                        StatisticsManager.getInstance(getApplicationContext()), mRefillManager));
            }

            @Override
            public void onPostToVK(Dialog dialog) {
                generateVideoAndShare(new VKShare());
            }

            @Override
            public void onPostToFacebook(Dialog dialog) {
                generateVideoAndShare(new FacebookShare(
                        StatisticsManager.getInstance(getApplicationContext()), getApplicationContext()));
            }

            @Override
            public void onPlay(final Dialog dialog) {
                // Replays the copied frame log. When playback ends by itself, the listener
                // restores the UI through onReplayStop and unchecks the button.
                mAnimationEngine.replay(frameLogCopy, new AnimationEngine.FramesPlayerListener() {
                    @Override
                    public void onPlayingStop() {
                        onReplayStop();
                        mVideoButton.setChecked(false);
                    }
                });

                final View view = findViewById(R.id.bottom_aux_buttons_container);
                view.setVisibility(View.INVISIBLE);

                findViewById(R.id.btn_cartoons).setVisibility(View.INVISIBLE);

                // The button stays checked during replay, so the next tap goes to the replay-mode
                // branch of its click handler.
                mVideoButton.setChecked(true);
                dialog.dismiss();
            }

            @Override
            public void onCancel(Dialog dialog) {
                // Cancelling drops the copied frames, the generated video and the recorded WAV
                // files, so the next share would need a new recording.
                if (frameLogCopy != null)
                    frameLogCopy.clear();
                dialog.dismiss();
                FileUtils.delete(mLastVideoPath);
                mLastVideoPath = null;
                mSceneController.getWavFileWriter().deleteFiles();
            }
        };

        return VideoActionsFactory.getDialog(this, listener);
    }

    @Override
    public void onGenerateVideoDone(Share action) {
        // Clearing the controller lets a new generation start, and removeDialog forces the next
        // progress dialog to be built from that new controller before the share runs.
        mGenerateVideoController  = null;  
        removeDialog(DIALOG_PROGRESS_GENERATING_ID);
        if (mLastVideoPath != null) {
            action.execute(mLastVideoPath, this); 
        }
    }

    /**
     * Called when video generation is cancelled
     */
    @Override
    public void onGenerateVideoCancel(Share action) {
        // The partly written file is deleted and the path cleared, so the next share request
        // starts a fresh generation instead of reusing the file.
        mGenerateVideoController = null;
        removeDialog(DIALOG_PROGRESS_GENERATING_ID);
        if (mLastVideoPath != null) {
            new File(mLastVideoPath).delete();
            mLastVideoPath = null;
        }
    }

    @Override
    public void onGenerateVideoAbort(Share action) {

    }

    @Override
    public Set<String> getDispatchedCodes(boolean include) {
        // Returns the single "idle" code when include is true and null otherwise.
        return include ? sIdleCode : null;
    }

    @Override
    public void onAnimationStart() {
        // One-shot: after the first animation start this activity stops listening.
        mAnimationEngine.removeOnAnimationStartListener(this);
    }

    public void onVoiceChooserOpened() {
        // Pauses frame logging while the voice chooser is open; onVoiceChooserClosed resumes it.
        // Both need mFrameLogController, which onStart creates.
        mFrameLogController.pause();
    }

    public void onVoiceChooserClosed() {
        mFrameLogController.resume();
    }

    @Override
    public void onInteractivityEvent(InteractivityType type) {
        Log.v(TAG, "onInteractivityEvent: event=%s", type.toString());
    }

    public UtensilManager getUtensilManager() {
        return mUtensilManager;
    }

    /**
     * Removes the story dialog and posts the magazine opening to the main handler, so it runs as a
     * later message rather than inside the click.
     */
    private final class PushStoryOkListener implements View.OnClickListener {

        private final Bundle mPushStoryExtras;

        public PushStoryOkListener(Bundle pushStoryExtras) {
            mPushStoryExtras = pushStoryExtras;
        }

        @Override
        public void onClick(View v) {
            removeDialog(DIALOG_PUSH_STORY);
            mMainHandler.post(new OpenMagazineRunnable(mPushStoryExtras));
        }
    }

    /**
     * Carries the story extras into startMagazine, which needs onSceneStarted to have run first.
     */
    private final class OpenMagazineRunnable implements Runnable {

        private final Bundle mMagazineExtras;

        public OpenMagazineRunnable(Bundle magazineExtras) {
            mMagazineExtras = magazineExtras;
        }

        @Override
        public void run() {
            Log.v(TAG, "OpenMagazineRunnable::run");
            startMagazine(mMagazineExtras);
        }
    }

    /**
     * Shows the push story once the scene has started. Before that, it reposts a new copy of
     * itself every second while a live scene controller exists; with none, the story is dropped.
     * Example: if the scene starts 2.5 s after the first post, the runs at 0, 1 and 2 s repost,
     * and the run at 3 s shows the dialog.
     */
    private final class ShowPushStoryRunnable implements Runnable {

        private final Bundle mStoryExtras;

        // Delay between retries until onSceneStarted() is called
        private int SCENE_STARTED_DELAY = 1000;

        public ShowPushStoryRunnable(Bundle storyExtras) {
            mStoryExtras = storyExtras;
        }

        @Override
        public void run() {
            Log.v(TAG, "ShowPushStoryRunnable::run");
            if (mSceneStarted) {
                showDialog(DIALOG_PUSH_STORY, mStoryExtras);
            } else {
                if (mSceneController != null && !mSceneController.isDestroyed()) {
                    mMainHandler.postDelayed(new ShowPushStoryRunnable(mStoryExtras), SCENE_STARTED_DELAY);
                }
            }
        }
    }

    /**
     * Null before onStart on the installed path, after onStop tore down an unstarted scene, and
     * after onDestroy.
     */
    public SceneController getSceneController() {
        return mSceneController;
    }

    @Override
    public void onBackStackChanged() {
        final FragmentManager manager = getSupportFragmentManager();
        final int fragmentsStackCount = manager.getBackStackEntryCount();
        // A count of one means the first fragment was pushed over the scene, or a second was
        // popped. Buttons are hidden and the scene, banner resume and aux animations are paused.
        // Counts above one change nothing.
        if (fragmentsStackCount == 1) {
            runOnUiThread(hideButtonsRunnable);

            if (mSceneController != null) {
                mSceneController.pause();
            }

            mMainHandler.removeCallbacks(BANNER_RESUME_RUNNABLE);

            mAuxAnimationButtonsController.onActivityPause();
        } else if (fragmentsStackCount == 0) {
            // Back on the main scene: the buttons reappear after 100 ms, the toolbar is shown and
            // the scene resumes if it exists.
            StatisticsManager.getInstance(getApplicationContext()).logView("Main");
            mMagazineButton.postDelayed(showButtonsRunnable, 100);

            mAuxAnimationButtonsController.displayToolbar();
            if (mSceneController != null) {
                mSceneController.resume();

                mMainHandler.postDelayed(BANNER_RESUME_RUNNABLE, BANNER_RESUME_RUNNABLE_DELAY);
            }
        }
    }

    public PurchaseController getPurchaseController() {
        return mPurchaseController;
    }

    /**
     * Shows aux buttons.
     */
    private final Runnable showButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            // Each Throwable from the top panel is logged so the bottom panel and magazine button
            // are still shown.
            final View topPanel = findViewById(R.id.top_aux_buttons_container);
            final View bottomPanel = findViewById(R.id.bottom_aux_buttons_container);

            try {
                topPanel.setVisibility(View.VISIBLE);
            } catch (Throwable t) {
                Log.w(TAG, "onWindowFocusChanged::Runnable::run: ", t);
            }

            bottomPanel.setVisibility(View.VISIBLE);
            mMagazineButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Hides aux buttons.
     */
    private final Runnable hideButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            // Mirror of showButtonsRunnable, setting the same three views to GONE.
            final View topPanel = findViewById(R.id.top_aux_buttons_container);
            final View bottomPanel = findViewById(R.id.bottom_aux_buttons_container);

            try {
                topPanel.setVisibility(View.GONE);
            } catch (Throwable t) {
                Log.w(TAG, "onWindowFocusChanged::Runnable::run: ", t);
            }

            bottomPanel.setVisibility(View.GONE);
            mMagazineButton.setVisibility(View.GONE);
        }
    };

    public SkinsManager getSkinManager() {
        return mSkinManager;
    }

    /**
     * Changes the skin path on the set the engine currently holds, in place, without building a
     * new engine.
     */
    public void updateAnimationSet(String skinId) {
        AnimationSet animationSet = mAnimationEngine.getAnimationSet();
        animationSet.setSkinPath(skinId);
    }

    public void updateAnimationLayers() {
        // Needs mUtensilManager, which onSceneStarted creates, and the engine, which is null after
        // onStop tears down an unstarted scene.
        mAnimationEngine.updateAnimationLayers(mUtensilManager.getTurnedOnUtensils());
    }

    public boolean isSceneStarted() {
        return mSceneStarted;
    }

    public AuxAnimationsButtonController getAuxAnimationButtonsController() {
        return mAuxAnimationButtonsController;
    }
}
