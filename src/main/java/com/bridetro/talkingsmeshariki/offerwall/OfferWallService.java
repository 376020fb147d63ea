package com.bridetro.talkingsmeshariki.offerwall;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.content.Downloader;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.view.MoneyBonusPopup;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Fetches the offers file from offerwall_url when the server has a newer one, stores it through
 * OfferWallStorage and tells the offer wall (ACTION_OFFER_WALL_UPDATED). It also shows the toast
 * that the debug receiver asks for.
 */
public class OfferWallService extends IntentService {

    private static final String TAG = OfferWallService.class.getSimpleName();

    public static final String ACTION_OFFER_WALL_UPDATED = "com.bridetro.talkingsmeshariki.offerwall.ACTION_OFFER_WALL_UPDATED";
    private static final String ACTION_UPDATE = "com.bridetro.talkingsmeshariki.offerwall.ACTION_UPDATE";
    private static final String ACTION_SHOW_TOAST = "com.bridetro.SHOW_TOAST";
    public static final String EXTRA_TOAST_TEXT = "com.bridetro.SHOW_TOAST.text";
    /** PreferencesHelper's key behind hasOfferUpdates: true while offers need fetching. */
    static final String KEY_OFFER_UPDATES = "offer_updates";
    private static final String DOWNLOAD_FILE_NAME = "offers-download.part";

    public OfferWallService() {
        // IntentService handles intents one at a time on a worker thread.
        super(TAG);
    }

    public static Intent getStartServiceIntent(Context context) {
        return new Intent(context, OfferWallService.class).setAction(ACTION_UPDATE);
    }

    /**
     * The toast request: the extras of the given intent, the text under EXTRA_TOAST_TEXT.
     */
    public static Intent getServiceIntent(Context context, Intent intent) {
        // Only the extras of the given intent are copied. Its action is replaced.
        return new Intent(context, OfferWallService.class).setAction(ACTION_SHOW_TOAST).putExtras(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Toast requests never touch the offers or the update flag.
        if (ACTION_SHOW_TOAST.equals(intent.getAction())) {
            final String text = intent.getStringExtra(EXTRA_TOAST_TEXT);
            // onHandleIntent runs on the worker thread, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        OfferWallStorage storage = new OfferWallStorage(this);
        try {
            if (download(storage)) {
                // The broadcast goes out only when the stored file was actually replaced.
                sendBroadcast(new Intent(ACTION_OFFER_WALL_UPDATED));
            }
            // The flag is cleared after a 304 as well as after an update. After an IOException it
            // stays set, so a later start fetches again.
            new PreferencesHelper(this).setBoolean(KEY_OFFER_UPDATES, false);
        } catch (IOException e) {
            Log.w(TAG, "onHandleIntent: can't fetch offers", e);
        }
    }

    /**
     * Returns false when the server has nothing newer than the stored file (304).
     */
    private boolean download(OfferWallStorage storage) throws IOException {
        // The download goes to a separate .part file. updateStorage takes it over from there.
        File downloaded = new File(getExternalFilesDir(null), DOWNLOAD_FILE_NAME);
        Calendar lastModified = Downloader.downloadIfModified(getString(R.string.offerwall_url),
                storage.getOffersFile().exists() ? storage.getOffersFileModifiedDate() : null, downloaded);
        if (lastModified == null) {
            Log.v(TAG, "download: offers not modified");
            return false;
        }
        // A false result from updateStorage also means no broadcast is sent.
        return storage.updateStorage(downloaded, lastModified);
    }

    /**
     * Shows the coin bonus popup for a reward; run it on the UI thread.
     */
    public static class CoinBonusPopupRunnable implements Runnable {

        /**
         * The activity is held until the runnable runs. Post the runnable to that activity's UI
         * thread.
         */
        private final Activity mActivity;
        private final int mReward;

        public CoinBonusPopupRunnable(Activity activity, int reward) {
            mActivity = activity;
            mReward = reward;
        }

        @Override
        public void run() {
            new MoneyBonusPopup(mActivity, mReward).show();
        }
    }
}
