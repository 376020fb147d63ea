/*
 * Runs several downloads one after another and presents them as a single download. start creates
 * one sub-controller per URL, and each sub-controller reports back through this class's
 * ProgressListener methods. Those callbacks post messages to a Handler, and handleMessage starts
 * the next link, carries out a cancel or reports the final result to the outer listener, but only
 * while the compound state is RUNNING. Progress from the current sub-controller is combined with
 * the count of finished links into one percentage. start must come before resume, since it builds
 * the maps that the message handling reads.
 */
package com.bridetro.talkingsmeshariki.download;

import android.os.Handler;
import android.os.Message;

import com.bridetro.talkingsmeshariki.install.DownloadController;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultipleDownloadController extends DownloadController implements DownloadController.ProgressListener, Handler.Callback {

    private static final String TAG = MultipleDownloadController.class.getSimpleName();

    private static final String SUB_DOWNLOAD_FILE_PREFIX = "sub_download_%s_%d";

    private static final int MSG_NEXT_LINK = 1;
    private static final int MSG_ALL_FINISHED = 2;
    private static final int MSG_CANCEL = 3;

    private static final int STATUS_ERROR = 1;
    private static final int STATUS_OK = 2;
    private static final int STATUS_CANCEL = 3;

    private int mWidth;
    private int mHeight;
    private int mOverAllMaxProgress = 0;
    private int mOverAllProgress = 0;
    private int mDownloadSubProgress = 0;
    private int mUnpackSubProgress = 0;
    private CompoundState mCurrentState = CompoundState.IDLE;

    private String[] mUrls;
    /**
     * Maps each sub-controller tag to its controller; its size is the number of links, and its
     * keys drive every loop over the sub-controllers.
     */
    private HashMap<String, DownloadController> mTagControllerMap;
    private HashMap<String, String> mTagUrlMap;
    /**
     * concurrent map!
     */
    private Map<String, DownloadController> mTagFinishedMap;

    private enum CompoundState {
        IDLE,
        WAITING,
        RUNNING,
        FINISHED,
        CANCELLED
    }


    /**
     * Created without an explicit Looper, so it binds to the thread that runs the constructor; all
     * messages are handled there, one at a time.
     */
    private final Handler mHandler = new Handler(this);

    public MultipleDownloadController(String tag,
                                      ProgressListener listener,
                                      File tmpDir, File dstDir) {
        super(tag, listener, tmpDir, dstDir);

    }

    /**
     * Try to download files.
     */
    public void start(String[] urls, int width, int height, boolean mustBePaused) {
        Log.v(TAG, "start: urls count=%d", urls.length);
        mWidth = width;
        mHeight = height;
        mUrls = urls;

        mTagControllerMap = new HashMap<String, DownloadController>();
        // The maps are rebuilt on every start, dropping any earlier sub-controllers; the finished
        // map is a ConcurrentHashMap and is written by the sub-controller callbacks.
        mTagFinishedMap = new ConcurrentHashMap<String, DownloadController>();
        mTagUrlMap = new HashMap<String, String>();

        for (String url : urls) {
            // The index is the map size before insertion, so a parent tag pack with three URLs
            // yields sub_download_pack_0, sub_download_pack_1 and sub_download_pack_2.
            String subTag = String.format(SUB_DOWNLOAD_FILE_PREFIX, mTag, mTagControllerMap.size());

            DownloadController linkDownloadController =
                    new DownloadController(subTag, this, mTmpDir, mDstDir);

            mTagControllerMap.put(subTag, linkDownloadController);
            mTagUrlMap.put(subTag, url);
        }

        // With an empty url array the maximum is 0, and the first MSG_NEXT_LINK finds 0 of 0 links
        // finished, so it reports success at once.
        mOverAllMaxProgress = (mTagControllerMap.size() * 100);
        mOverAllProgress = 0;

        // A paused start stays in WAITING until resume posts the first MSG_NEXT_LINK; WAITING can
        // only be entered from IDLE.
        if (mustBePaused) {
            goToState(CompoundState.WAITING);
        } else {
            goToState(CompoundState.RUNNING);
            mHandler.obtainMessage(MSG_NEXT_LINK).sendToTarget();
        }
    }

    /**
     * Checks and changes the current state.
     */
    private void goToState(CompoundState newState) {
        boolean transitionPossible = false;

        // Allowed moves are IDLE to WAITING, IDLE or WAITING to RUNNING, and RUNNING to FINISHED
        // or CANCELLED. Nothing leads back to IDLE, so FINISHED and CANCELLED are final, and any
        // other move throws IllegalArgumentException.
        switch (newState) {
            case IDLE:
                transitionPossible = false;
                break;
            case WAITING:
                transitionPossible = mCurrentState == CompoundState.IDLE;
                break;
            case RUNNING:
                transitionPossible = mCurrentState == CompoundState.IDLE
                        || mCurrentState == CompoundState.WAITING;
                break;
            case CANCELLED:
                transitionPossible = mCurrentState == CompoundState.RUNNING;
                break;
            case FINISHED:
                transitionPossible = mCurrentState == CompoundState.RUNNING;
                break;
        }

        if (!transitionPossible) {
            throw new IllegalArgumentException(String.format("Invalid transition from %s to %s",
                    mCurrentState, newState));
        }

        mCurrentState = newState;
    }

    /**
     * Handles Progress for a sub-controller.
     */
    @Override
    public void onProgress(String tag, DownloadControllerState state, int progress) {
        Log.v(TAG, "onProgress: %s of %s progress=%d", state, tag, progress);
        if (state == DownloadControllerState.DOWNLOADING) {
            this.mDownloadSubProgress = progress;
        } else if (state == DownloadControllerState.UNPACKING) {
            this.mUnpackSubProgress = progress;
        }
        // Each percentage is halved, so the current link adds up to 100 in total. For example,
        // downloading at 100 and unpacking at 40 with one of three links finished gives 50 + 20 +
        // 100 = 170 of 300.
        this.mOverAllProgress = mDownloadSubProgress/2 + mUnpackSubProgress/2 + mTagFinishedMap.size() * 100;
            Log.v(TAG, "onProgress: overwall progress %d of %d", mOverAllProgress, mOverAllMaxProgress);

        // With three links and a 300 maximum, 270 maps to 90 and a fully finished 300 to 100.
        int normalizedProgress = getProgress();
            mListener.onProgress(mTag, state, normalizedProgress);
    }

    /**
     * Called from the sub-controller
     */
    @Override
    public void onError(String tag) {
        Log.v(TAG, "onError: %s", tag);
        // The failed link is counted as finished, so the unfinished checks skip it; the error
        // reaches the outer listener only through the handler.
        DownloadController finishedController = mTagControllerMap.get(tag);
        mTagFinishedMap.put(tag, finishedController);
        mHandler.obtainMessage(MSG_ALL_FINISHED, STATUS_ERROR, 0).sendToTarget();
    }

    /**
     * Called from the sub-controller
     */
    @Override
    public void onFinish(String tag, boolean cancelled) {
        Log.v(TAG, "onFinish: %s, cancelled=%b", tag, cancelled);
        DownloadController finishedController = mTagControllerMap.get(tag);
        mTagFinishedMap.put(tag, finishedController);
        // A cancelled sub-controller turns into a cancel of the whole chain. Otherwise the chain
        // either finishes, when every link is in the finished map, or moves on to the next link.
        if (cancelled) {
            mHandler.obtainMessage(MSG_ALL_FINISHED, STATUS_CANCEL, 0).sendToTarget();
        } else if (mTagFinishedMap.size() == mTagControllerMap.size()) {
            Log.v(TAG, "onFinish: all controllers finished");
            mHandler.obtainMessage(MSG_ALL_FINISHED, STATUS_OK, 0).sendToTarget();
        } else {
            mHandler.obtainMessage(MSG_NEXT_LINK).sendToTarget();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.v(TAG, "handleMessage: %d", msg.what);
        // Messages that arrive in any other state are consumed and dropped, so a cancel posted
        // while WAITING, or results that arrive after a cancel or finish, have no effect.
        if (mCurrentState == CompoundState.RUNNING) {
            switch (msg.what) {
                case MSG_NEXT_LINK:
                    startNextDownload();
                    break;
                case MSG_CANCEL:
                    handleCancel();
                    break;
                case MSG_ALL_FINISHED:
                    handleFinished(msg.arg1);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private void handleCancel() {
        // The state changes before the sub-controllers are cancelled, so their later cancel
        // callbacks reach handleMessage outside RUNNING and are ignored, leaving the onFinish
        // below as the only notice.
        goToState(CompoundState.CANCELLED);
        for (String tag : mTagControllerMap.keySet()) {
            if (!mTagFinishedMap.containsKey(tag)) {
                mTagControllerMap.get(tag).cancel();
            }
        }
        mListener.onFinish(mTag, true);
    }

    private void handleFinished(int resultCode) {
        Log.v(TAG, "handleFinished: resultCode=%d", resultCode);
        switch (resultCode) {
            // The listener is told first and then the state moves; after either FINISHED or
            // CANCELLED, handleMessage ignores all further messages.
            case STATUS_ERROR:
                mListener.onError(mTag);
                goToState(CompoundState.FINISHED);
                break;
            case STATUS_OK:
                mListener.onFinish(mTag, false);
                goToState(CompoundState.FINISHED);
                break;
            case STATUS_CANCEL:
                mListener.onFinish(mTag, true);
                goToState(CompoundState.CANCELLED);
                break;
            default:
                break;
        }

    }

    private void startNextDownload() {

        // When every link is already finished, this posts success, and the loop below then finds
        // no unfinished tag and starts nothing.
        if (mTagFinishedMap.size() == mTagControllerMap.size()) {
                Log.v(TAG, "startNextDownload: all controllers finished");
            mHandler.obtainMessage(MSG_ALL_FINISHED, STATUS_OK, 0).sendToTarget();
        }

        // Starts the first controller that has not finished yet.
        for (String tag : mTagControllerMap.keySet()) {
            if (mTagFinishedMap.containsKey(tag)) {
                continue;
            }
            // The sub-progress is reset so that the new link starts its share at 0 instead of
            // carrying over the previous link's percentages.
            mDownloadSubProgress = 0;
            mUnpackSubProgress = 0;
            // The order follows HashMap iteration over the tags, which need not match the order of
            // the urls array.
            DownloadController nextController = mTagControllerMap.get(tag);
            nextController.start(mTagUrlMap.get(tag), mWidth, mHeight, false);
            break;
        }
        Log.v(TAG, "startNextDownload: %d of %d finished", mTagFinishedMap.size(), mTagControllerMap.size());
    }

    /**
     * Returns the current headline progress of this controller, 0 before start or without links.
     */
    @Override
    public int getProgress() {
        // Integer division rounds down; for example, 170 of 300 gives 56.
        return mOverAllMaxProgress == 0 ? 0 : mOverAllProgress * 100 / mOverAllMaxProgress;
    }

    /**
     * Cancels the download.
     */
    @Override
    public void cancel() {
        // Only posts MSG_CANCEL; the cancel takes effect when handleMessage runs it while the
        // state is RUNNING.
        mHandler.obtainMessage(MSG_CANCEL).sendToTarget();
    }

    /**
     * Returns the current state of this controller. While running, the state
     * of the first active contained {@link DownloadController} is returned.
     */
    @Override
    public DownloadControllerState getState() {
        switch (mCurrentState) {
            case RUNNING:
                // Returns the state of the first sub-controller, in map order, that is
                // downloading, unpacking or in error; when none is, control falls through to the
                // WAITING case.
                for (String tag : mTagControllerMap.keySet()) {
                    DownloadController controller = mTagControllerMap.get(tag);
                    switch (controller.getState()) {
                        case DOWNLOADING:
                        case ERROR:
                        case UNPACKING:
                            return controller.getState();
                        default:
                            break;
                    }
                }
            case WAITING:
                return DownloadControllerState.WAITING;
            case IDLE:
                return DownloadControllerState.IDLE;
            // FINISHED and CANCELLED are reported as IDLE through this branch.
            default:
                return DownloadControllerState.IDLE;
        }
    }

    @Override
    public void resume() {
        // From IDLE or WAITING this starts the chain, from FINISHED or CANCELLED goToState throws,
        // and while RUNNING the call does nothing.
        if (mCurrentState != CompoundState.RUNNING) {
            goToState(CompoundState.RUNNING);
            mHandler.obtainMessage(MSG_NEXT_LINK).sendToTarget();
        }
    }
}
