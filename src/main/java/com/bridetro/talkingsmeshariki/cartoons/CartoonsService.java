/*
 * Runs cartoon work on an IntentService worker thread, one intent at a time, chosen by action:
 * refreshing the cartoon list file, marking a cartoon as downloaded in the content provider, or
 * restoring purchases. Callers build intents with the static builders. Results return as
 * broadcasts: either a list status (STATUS_OK or STATUS_ERROR) or a restored count, which
 * CartoonsMagazine listens for. setupFieldsIfNeeded runs before every action and lazily creates
 * the helper that locates the list file.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.cartoons.download.CartoonDownloads;
import com.bridetro.talkingsmeshariki.content.Downloader;
import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.purchases.MonetizationManager;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;

import net.wellevo.lib.exception.PurchaseException;

public class CartoonsService extends IntentService {

    public static final String EXTRA_STATUS = "EXTRA_STATUS";

    /**
     * Both codes differ from -1, which the receiver treats as a missing status.
     */
    public static final int STATUS_OK = 0;

    public static final int STATUS_ERROR = 1;

    public static final String ACTION_GET_CARTOONS_STATUS_CHANGED = "com.bridetro.talkingsmeshariki.cartoons.CartoonsService.ACTION_GET_CARTOONS_STATUS_CHANGED";

    public static final String ACTION_GET_CARTOONS_RESTORE_STATUS = "com.bridetro.talkingsmeshariki.cartoons.CartoonsService.ACTION_GET_CARTOONS_RESTORE_STATUS";

    public static final String EXTRA_RESTORED = "EXTRA_RESTORED";

    public static final String CARTOON_DOWNLOAD_TAG_PREFIX = "downloads.cartoons.";

    /**
     * Formatted with a cartoon id; for example, id "42" gives "downloads.cartoons.42".
     */
    public static final String CARTOON_DOWNLOAD_TAG_FORMAT = CARTOON_DOWNLOAD_TAG_PREFIX + "%s";

    private static final String TAG = CartoonsService.class.getSimpleName();

    private static final String ACTION_GET_CARTOONS = "com.bridetro.talkingsmeshariki.cartoons.CartoonsService.ACTION_GET_CARTOONS";

    private static final String ACTION_CARTOON_DOWNLOADED = "com.bridetro.talkingsmeshariki.cartoons.CartoonsService.ACTION_CARTOON_DOWNLOADED";

    private static final String ACTION_CARTOON_RESTORE = "com.bridetro.talkingsmeshariki.cartoons.CartoonsService.ACTION_CARTOON_RESTORE";

    private static final String EXTRA_CARTOON_ID = "EXTRA_CARTOON_ID";

    private CartoonsHelper mCartoonsHelper;

    private CartoonDownloads mCartoonDownloads;

    public CartoonsService() {
        super("CartoonsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent: %s", intent);

        setupFieldsIfNeeded();

        // An intent without an action does nothing; an unrecognised action throws.
        if (intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ACTION_GET_CARTOONS)) {
                updateCartoonList();
            } else if (action.equalsIgnoreCase(ACTION_CARTOON_DOWNLOADED)) {
                String cartoonId = intent.getStringExtra(EXTRA_CARTOON_ID);
                setCartoonDownloaded(cartoonId);
            } else if (action.equalsIgnoreCase(ACTION_CARTOON_RESTORE)) {
                restorePurchases();
            } else {
                throw new IllegalArgumentException("Unknown action " + action);
            }
        }
    }

    /**
     * Sets the downloaded column to true on the provider row addressed by the cartoon id; no
     * selection is passed, so the URI alone picks the row.
     */
    private void setCartoonDownloaded(String cartoonId) {
        ContentResolver contentResolver = getContentResolver();

        ContentValues contentValues = new ContentValues();
        contentValues.put("downloaded", true);
        contentResolver.update(TalkingSmesharikiContentProvider.buildUriForCartoonId(cartoonId), contentValues, null, null);
    }

    /**
     * doTransactionRestore returns how many items were restored. On PurchaseException only the
     * stack trace is printed and no result broadcast is sent.
     */
    private void restorePurchases() {
        try {
            MonetizationManager monetizationManager = MonetizationManager.getInstance(this);
            int restored = monetizationManager.doTransactionRestore();

            Intent cartoonsGetIntent = new Intent(ACTION_GET_CARTOONS_RESTORE_STATUS);
            Bundle restoredBundle = new Bundle();
            restoredBundle.putInt(EXTRA_RESTORED, restored);
            cartoonsGetIntent.putExtras(restoredBundle);

            sendBroadcast(cartoonsGetIntent);
        } catch (PurchaseException e) {
            e.printStackTrace();
        }
    }

    private void updateCartoonList() {
        Log.v(TAG, "updateCartoonList: downloading file ...");

        File cartoonsListFile = mCartoonsHelper.getCartoonsListFile();

        // Size before the download, or 0 if the file did not exist, used as a cheap check for
        // change.
        long previousFileSize = 0;
        if (cartoonsListFile.exists()) {
            previousFileSize = cartoonsListFile.length();
        }

        boolean downloaded = Downloader.downloadFile("http://cdn.example/3dcartoons/movies.json", cartoonsListFile.getAbsolutePath());

        Log.v(TAG, "updateCartoonList: downloading file result=%b", downloaded);

        // Only a missing file counts as an error; a failed download with an older file still
        // present reports OK and keeps that file.
        if (!cartoonsListFile.exists()) {
            Log.w(TAG, "updateCartoonList: cartoon file NOT found");
            sendStatus(STATUS_ERROR);
        } else if (downloaded) {
            long currentLength = mCartoonsHelper.getCartoonsListFile().length();

            // Equal length is taken to mean no change. For example, 2048 bytes before and after
            // skips the provider update, while 2100 bytes after triggers it.
            if (currentLength == previousFileSize) {
                Log.v(TAG, "updateCartoonList: downloaded and previous file has the same size. No need in updates");
                sendStatus(STATUS_OK);
            } else {
                ContentResolver contentResolver = getContentResolver();
                // Signals the provider through an update on the whole cartoons URI with no values.
                contentResolver.update(TalkingSmesharikiContentProvider.cartoonsUri(), null, null, null);
                sendStatus(STATUS_OK);
            }
        } else {
            Log.v(TAG, "updateCartoonList: no file was downloaded so no updates");
            sendStatus(STATUS_OK);
        }
    }

    private void sendStatus(int status) {
        Intent cartoonsGetIntent = new Intent(ACTION_GET_CARTOONS_STATUS_CHANGED);
        Bundle statusBundle = new Bundle();
        statusBundle.putInt(EXTRA_STATUS, status);
        cartoonsGetIntent.putExtras(statusBundle);

        sendBroadcast(cartoonsGetIntent);
    }

    /**
     * The helper is made only once. The downloads object is created only after the cartoons folder
     * check passes, so a failed check is retried on the next intent.
     */
    private void setupFieldsIfNeeded() {
        if (mCartoonsHelper == null) {
            mCartoonsHelper = new CartoonsHelper(getApplicationContext());
        }

        if (!mCartoonsHelper.checkCartoonsFolder()) {
            Log.e(TAG, "setupFieldsIfNeeded: error creating cartoons folder");
        } else if (mCartoonDownloads == null) {
            mCartoonDownloads = new CartoonDownloads(getApplicationContext());
        }
    }

    /**
     * Each builder targets this service explicitly and sets the action that onHandleIntent
     * dispatches on.
     */
    public static Intent buildGetCartoonsIntent(Context context) {
        Intent intent = new Intent(context, CartoonsService.class);
        intent.setAction(ACTION_GET_CARTOONS);
        return intent;
    }

    public static Intent buildGetRestoreIntent(Context context) {
        Intent intent = new Intent(context, CartoonsService.class);
        intent.setAction(ACTION_CARTOON_RESTORE);
        return intent;
    }

    public static Intent buildCartoonDownloadedIntent(Context context, String cartoonId) {
        Intent intent = new Intent(context, CartoonsService.class);
        intent.setAction(ACTION_CARTOON_DOWNLOADED);
        Bundle cartoonInfo = new Bundle();
        cartoonInfo.putString(EXTRA_CARTOON_ID, cartoonId);
        intent.putExtras(cartoonInfo);
        return intent;
    }
}
