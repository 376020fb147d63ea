/*
 * Collects app usage statistics as events and posts each one as a Message to a Handler on the main
 * looper, so callers on any thread only build an event and enqueue it. handleMessage then runs on
 * the main thread, maps the message's what back to a MessageType and dispatches START, STOP,
 * EVENT, TRANSACTION, REFERRER_EVENT and VIEW to their handlers, each gated by the
 * ga_statistics_enabled resource flag read once at construction. One shared instance comes from
 * getInstance. The selected animation sequence is the only state carried through
 * onSaveInstanceState and onRestoreInstanceState.
 */
package com.bridetro.talkingsmeshariki.statistics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.util.StringUtils;
import com.bridetro.youtube.util.ApplicationUtils;

import java.math.BigDecimal;
import java.util.Calendar;

public class StatisticsManager implements Handler.Callback {
    private static final String TAG = StatisticsManager.class.getSimpleName();

    /**
     * Placeholder meaning no animation sequence has been chosen; onSaveInstanceState skips saving
     * it, so a restore keeps this default.
     */
    private static final String UNKNOWN = "unknown";

    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static StatisticsManager sInstance;

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
     */
    interface InstanceStateKeys {
        String SELECTED_ANIMATION_SEQUENCE = "SELECTED_ANIMATION_SEQUENCE";
    }

    /**
     * Bound to the main looper with this class as callback, so every message is handled on the UI
     * thread in the order it was sent.
     */
    private Handler mHandler;

    /**
     * Start time in milliseconds of the current recording, or -1 until logStartRecording sets it;
     * logStopRecording subtracts it from the stop time.
     */
    private long mVideoRecordingStartedAt = -1;
    /**
     * Length in milliseconds of the most recently stopped recording, attached as the value of the
     * play and save events; -1 before any stop.
     */
    private long mLastRecordedVideoLength = -1;
    private String mApplicationVersion;
    private String mProductName;
    private Context mContext;
    /**
     * Last sequence passed to logAnimationBuy.
     */
    private String mSelectedAnimationSequence = UNKNOWN;
    private PreferencesHelper mPreferences;
    private boolean mDebugMode;
    /**
     * When false, handleMessage still consumes every known message but calls no reporter;
     * REFERRER_EVENT still marks referrers as sent.
     */
    private final boolean mGAEnabled;


    /**
     * Version, package name and debuggable flag are read once here and never refreshed.
     */
    private StatisticsManager(Context context) {
        PreferencesHelper preferences = new PreferencesHelper(context);
        if (context == null) {
            throw new IllegalArgumentException("context null!!!");
        }
        mContext = context;

        if (preferences == null) {
            throw new IllegalArgumentException("preferences null");
        }
        ApplicationUtils applicationUtils = new ApplicationUtils(context);

        mPreferences = preferences;
        // Messages posted from background threads are delivered to handleMessage on the UI thread.
        mHandler = new Handler(Looper.getMainLooper(), this);

        mApplicationVersion = applicationUtils.getVersion();
        mProductName = applicationUtils.getPackageName();

        mDebugMode = applicationUtils.isDebuggable();

        mGAEnabled = context.getResources().getBoolean(R.bool.ga_statistics_enabled);

        Log.v(TAG, "init: debug mode=%b", mDebugMode);
        Log.v(TAG, "init: mGAEnabled=%b", mGAEnabled);
    }

    /**
     * Double-checked lazy creation: the context is used only on the first call, and later calls
     * return the existing instance whatever context they pass.
     */
    public static final StatisticsManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (StatisticsManager.class) {
                if (sInstance == null) {
                    sInstance = new StatisticsManager(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean result = true;
        // Senders put MessageType.getValue() into what; fromInt turns it back into the enum for
        // the switch.
        MessageType messageType = MessageType.fromInt(message.what);
        Log.v(TAG, "handleMessage: %s", messageType);

        if (message.obj != null) {
            Log.v(TAG, "handleMessage: obj=%s", message.obj.toString());
        }

        // Known types return true even when reporting is disabled, marking the message handled;
        // only the default branch returns false.
        switch (messageType) {
            case START:
                if (mGAEnabled) {
                    startGA();
                }
                return true;
            case STOP:
                if (mGAEnabled) {
                    stopGA();
                }
                return true;
            case EVENT:
                StatisticEvent ga = (StatisticEvent) message.obj;
                if (mGAEnabled) {
                    logGA(ga);
                }
                return true;
            case TRANSACTION:
                TransactionEvent transactionEvent = (TransactionEvent) message.obj;
                if (mGAEnabled) {
                    logGATransaction(transactionEvent);
                }
                return true;
            case REFERRER_EVENT:
                // Handled like EVENT, but afterwards records in preferences that referrers were
                // sent, whether or not reporting is enabled.
                ga = (StatisticEvent) message.obj;
                if (mGAEnabled) {
                    logGA(ga);
                }
                mPreferences.setReferrersSent();
                return true;
            case VIEW:
                String name = (String) message.obj;
                if (mGAEnabled) {
                    logGaView(name);
                }
                return true;

            default:
                Log.w(TAG, "handleMessage: unhandled");
                result = false;
        }
        return result;
    }

    private void logGaView(String name) {
    }

    private void logGATransaction(TransactionEvent event) {
    }

    private void stopGA() {

    }

    private void startGA() {

    }

    private void logGA(StatisticEvent ga) {


    }

    /**
     * Messages are handled in send order, so calling this before the log methods makes START reach
     * handleMessage ahead of their events.
     */
    public void start() {
        mHandler.obtainMessage(MessageType.START.getValue()).sendToTarget();
    }

    public void logAppStarted() {
        StatisticEvent ga = new StatisticEvent("System", "Open_App", "Open_App");
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    public void logDownloadAnimations(StatisticParameterValue value) {
        // The enum's ordinal becomes the numeric event value, so reordering the enum's constants
        // changes the reported numbers.
        StatisticEvent ga = new StatisticEvent("System", "Download_Animations", "Download_Animations", value.ordinal());
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    public void logAnimationStart(String animationId) {
        StatisticEvent ga = new StatisticEvent("Animations", animationId, animationId);
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    public void logListening() {
        StatisticEvent ga = new StatisticEvent("Voice", "Listen", "Listen");
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }


    public void logTalking() {
        StatisticEvent ga = new StatisticEvent("Voice", "Talking", "Talking");
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }


    private void logStartRecording() {
        // Stored so logStopRecording can compute the recording length.
        mVideoRecordingStartedAt = Calendar.getInstance().getTimeInMillis();
        StatisticEvent ga = new StatisticEvent("Video", "rec_start", "Video_rec_start");
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    private void logStopRecording() {
        final long now = Calendar.getInstance().getTimeInMillis();
        // For example, a start at 10000 ms and a stop at 25000 ms give 15000 ms; this relies on
        // logStartRecording having run first, since the start is otherwise -1.
        mLastRecordedVideoLength = now - mVideoRecordingStartedAt;
        StatisticEvent ga = new StatisticEvent("Video", "rec_stop", "Video_rec_stop", mLastRecordedVideoLength);
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();

    }

    private void logVideoPlay() {
        // Reuses the length from the latest logStopRecording call rather than measuring playback.
        StatisticEvent ga = new StatisticEvent("Video", "play", "Video_play", mLastRecordedVideoLength);
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();

    }

    private void logSaveToGallery() {
        StatisticEvent ga = new StatisticEvent("Video", "save", "Video_save", mLastRecordedVideoLength);
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    private void logVideoSendByEmail(StatisticParameterValue value) {
        // The email, VK and YouTube events put value.getValue() into the label text, while the
        // Facebook and share-link events report value.ordinal() as a number.
        StatisticEvent ga = new StatisticEvent("Video", "email", "Video_email sent " + value.getValue());
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    private void logVideoPostToVK(StatisticParameterValue value) {
        StatisticEvent ga = new StatisticEvent("Video", "VK", "Video_VK post " + value.getValue());
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    private void logVideoPostToYoutube(StatisticParameterValue value) {
        StatisticEvent ga = new StatisticEvent("Video", "YouTube", "Video_YouTube post " + value.getValue());
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    private void logVideoPostToFacebook(StatisticParameterValue value) {
        StatisticEvent ga = new StatisticEvent("Video", "FB", "Video_FB", value.ordinal());
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    private void logVideoShareYoutubeLink(StatisticParameterValue value) {
        StatisticEvent ga = new StatisticEvent("Video", "share_link", "Video_share_link", value.ordinal());
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    private void logWatchVideo() {
        StatisticEvent ga = new StatisticEvent("UsersVideo", "play", "UsersVideo_play");
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    public void logView(String name) {
        // The name travels as the message obj and is cast back to String in the VIEW case.
        mHandler.obtainMessage(MessageType.VIEW.getValue(), name).sendToTarget();
    }

    private void logDislikeVideo() {
        StatisticEvent ga = new StatisticEvent("UsersVideo", "dislike", "UsersVideo_dislike");
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    private void logLikeVideo() {
        StatisticEvent ga = new StatisticEvent("UsersVideo", "like", "UsersVideo_like");
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    public void logPushTap(String tag) {
        StatisticEvent ga = new StatisticEvent("Push", "tap", "Push_tap: " + tag);
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    public void logPushShow(String tag) {
        StatisticEvent ga = new StatisticEvent("Push", "show", "Push_show: " + tag);
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    public void logBannerClicked() {
        StatisticEvent ga = new StatisticEvent("Banner", "click", "Banner");
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    public void logAnimationBuy(String animationsSequence, String currency) {
        // Rejects a null or empty sequence before it replaces the stored one, so a saved sequence
        // is never empty.
        if (StringUtils.isEmpty(animationsSequence)) {
            throw (new IllegalArgumentException(("animationsSequence can't be null or empty")));
        }
        mSelectedAnimationSequence = animationsSequence;

        // The action joins sequence and currency with a space, for example "pack1 USD".
        StatisticEvent ga = new StatisticEvent("Buy_anim", mSelectedAnimationSequence + " " + currency,
                "Buy_anim");
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();

    }


    public void logAnimationBuySuccess(String currency) {
        StatisticEvent ga = new StatisticEvent("Buy_anim_success", "Buy_anim_success: " + currency,
                "Buy_anim_success");
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();

    }

    /**
     * TransactionEvent validates its arguments in its constructor, so a negative price or an empty
     * string throws here on the caller's thread, before anything is enqueued.
     */
    public void logTransaction(String affiliation, BigDecimal price, String productSKU, String productName, String productCategory, BigDecimal taxPercent) {
        Log.d(TAG, "logTransaction: affiliation = " + affiliation + " SKU = " + productSKU + " Name = " + productName + " Cat = " + productCategory);
        TransactionEvent transactionEvent = new TransactionEvent(affiliation, price, productSKU, productName, productCategory, taxPercent);
        mHandler.obtainMessage(MessageType.TRANSACTION.getValue(), transactionEvent).sendToTarget();

    }

    public void onSaveInstanceState(Bundle outState) {
        // Saves only a real selection.
        if (mSelectedAnimationSequence != null && !mSelectedAnimationSequence.equals(UNKNOWN)) {
            outState.putString(InstanceStateKeys.SELECTED_ANIMATION_SEQUENCE, mSelectedAnimationSequence);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Expects a non-null bundle and changes the selection only when the key is present.
        if (savedInstanceState.containsKey(InstanceStateKeys.SELECTED_ANIMATION_SEQUENCE)) {
            mSelectedAnimationSequence = savedInstanceState.getString(InstanceStateKeys.SELECTED_ANIMATION_SEQUENCE);
        }
    }

    public void logCoinProductPurchase(final String productName,
                                       final long productInternalCost,
                                       final boolean success) {
        final String category = "Game store";
        // For example, product "Hat" costing 50 with success false gives action "Buy: Hat", label
        // "No money" and value 50.
        final String action = String.format("Buy: %s", productName);
        final long value = productInternalCost;
        final String label = success ? "Success" : "No money";
        StatisticEvent ga = new StatisticEvent(category, action, label, value);
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }

    public void logCartoonWatching(String cartoonReference) {
        // The cartoon reference goes into the label slot, with a fixed action.
        StatisticEvent ga = new StatisticEvent("Cartoons", "Started watching cartoon", cartoonReference);
        mHandler.obtainMessage(MessageType.EVENT.getValue(), ga).sendToTarget();
    }
}
