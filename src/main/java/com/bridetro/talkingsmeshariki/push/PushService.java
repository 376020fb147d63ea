/*
 * An IntentService that handles each intent on its worker thread, and runs the same update
 * whatever the intent's action. It downloads the pushes file only when the server has one newer
 * than the stored date, and moves it into place through PushStorage. After reloading, it takes
 * each push whose id is not yet marked in its own preferences: it runs the push's pushlets, posts
 * a notification if the push has a message, and marks the id. Because the marks persist, each id
 * is handled once across runs, and pushes are only processed after a fresh download.
 */
package com.bridetro.talkingsmeshariki.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.content.Downloader;
import com.bridetro.talkingsmeshariki.dialog.PushStoryFactory;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Fetches the pushes file when the server has a newer one, stores it through PushStorage and
 * notifies each push of this app version that was not shown before.
 */
public class PushService extends IntentService {
    private static final String TAG = PushService.class.getSimpleName();

    private static final String ACTION_UPDATE = "com.bridetro.talkingsmeshariki.push.ACTION_UPDATE";
    private static final String ACTION_OPEN_MAGAZINE = "com.bridetro.talkingsmeshariki.ACTION_OPEN_MAGAZINE";
    private static final String CATEGORY_NOTIFICATION = "com.bridetro.talkingsmeshariki.push.NOTIFICATION";
    private static final String EXTRA_PUSH_ID = "extra_push_id";
    private static final String PREFERENCES = "push_service_preferences";
    private static final String KEY_SHOWN_PREFIX = "shown_";
    private static final String DOWNLOAD_FILE_NAME = "pushes-download.part";

    public PushService() {
        super(TAG);
    }

    public static Intent getStartUpdateIntent(Context context) {
        return new Intent(context, PushService.class).setAction(ACTION_UPDATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PushStorage storage = new PushStorage(this);
        try {
            // Returns when nothing newer arrived or the file couldn't be moved into place; the
            // stored pushes are then not reprocessed.
            if (!download(storage)) {
                return;
            }
        } catch (IOException e) {
            Log.w(TAG, "onHandleIntent: can't fetch pushes", e);
            return;
        }
        // Reloads only after a successful update, so the pushes match the file just stored.
        storage.loadFromFile();
        SharedPreferences shown = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (Push push : storage.getPushes().values()) {
            // The mark is checked before the pushlets run, so the pushlets of an id run at most
            // once.
            if (shown.getBoolean(KEY_SHOWN_PREFIX + push.getId(), false)) {
                continue;
            }
            for (Pushlet pushlet : push.getPushlets()) {
                pushlet.run(this);
            }
            if (push.getMessage() != null) {
                // The id's hashCode is the notification id, so a push posted again under the same
                // id replaces its notification. Two ids with equal hashes share one slot.
                notificationManager.notify(push.getId().hashCode(), buildNotification(push));
                StatisticsManager.getInstance(this).logPushShow(push.getId());
            }
            // The id is marked even without a message. Each mark is committed on its own, so a
            // failure later in the loop keeps the earlier marks.
            shown.edit().putBoolean(KEY_SHOWN_PREFIX + push.getId(), true).commit();
        }
    }

    /**
     * Returns false when the server has nothing newer than the stored file (304).
     */
    private boolean download(PushStorage storage) throws IOException {
        // A fixed temporary name in the external files dir; each run overwrites it, and
        // updateStorage moves it away.
        File downloaded = new File(getExternalFilesDir(null), DOWNLOAD_FILE_NAME);
        // The stored date is passed so that the server can answer "not modified"; a null result
        // means there is no new file to store.
        Calendar lastModified = Downloader.downloadIfModified(getString(R.string.pushes_url),
                storage.getPushFileModifiedDate(), downloaded);
        if (lastModified == null) {
            Log.v(TAG, "download: pushes not modified");
            return false;
        }
        // False means the rename failed, so the old file and date are kept and nothing is
        // reloaded.
        return storage.updateStorage(downloaded, lastModified);
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(Push push) {
        Intent intent = new Intent(this, TalkingSmesharikiActivity.class);
        intent.addCategory(CATEGORY_NOTIFICATION);
        intent.putExtra(EXTRA_PUSH_ID, push.getId());
        // SHOW_STORY pushes open the magazine action and carry the message for the story dialog;
        // every other type opens the main action.
        if (push.getType() == PushType.SHOW_STORY) {
            intent.setAction(ACTION_OPEN_MAGAZINE);
            intent.putExtra(PushStoryFactory.EXTRA_STORY_MESSAGE, push.getMessage());
        } else {
            intent.setAction(Intent.ACTION_MAIN);
        }
        // The activity is started from a service context, not an activity, so it needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The per-push request code keeps the pending intents of different pushes apart, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted again.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, push.getId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(R.drawable.notification_icon, push.getMessage(), System.currentTimeMillis());
        // Tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(this, getString(R.string.app_name), push.getMessage(), pendingIntent);
        return notification;
    }
}
