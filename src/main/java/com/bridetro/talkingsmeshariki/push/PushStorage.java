/*
 * Keeps the pushes that apply to this app version, read from an XML file in the app's external
 * files directory and keyed by push id. loadFromFile parses that file into a fresh map, and
 * updateStorage swaps a downloaded file into its place by renames. Both hold one lock on the
 * class, so parsing and renaming do not overlap across instances. updateStorage does not reparse,
 * so getPushes shows the result of the last loadFromFile until it is called again. The modified
 * time that updateStorage saves goes to shared preferences, where getPushFileModifiedDate reads it
 * back as a GMT calendar.
 */
package com.bridetro.talkingsmeshariki.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.youtube.util.ApplicationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PushStorage {

    private static final String TAG = PushStorage.class.getSimpleName();

    private static final String PUSH_STORAGE_PREFERENCES = "push_storage_preferences";
    private static final String KEY_LAST_MODIFIED = "key_last_modified";
    /**
     * Temporary name for the current file during a swap. For a push file named pushes.xml, it
     * becomes PushStorage-temp-pushes.xml.part in the same directory.
     */
    private static final String TEMP_FILE_NAME_FORMAT = "PushStorage-temp-%s.part";

    private File mExternalDir;
    private String mPushFileName;
    /**
     * Starts empty and is replaced as a whole by each successful parse; this class never edits it
     * in place.
     */
    private HashMap<String, Push> mPushes;
    private SharedPreferences mPreferences;
    /**
     * Read once in the constructor, and every parse filters pushes against this value.
     */
    private final int mAppVersionCode;

    public PushStorage(Context ctx) {
        mExternalDir = ctx.getExternalFilesDir(null);
        mPushFileName = ctx.getString(R.string.pushes_file_name);
        mPushes = new HashMap<>();
        mPreferences = ctx.getSharedPreferences(PUSH_STORAGE_PREFERENCES, Context.MODE_PRIVATE);

        ApplicationUtils applicationUtils = new ApplicationUtils(ctx);
        mAppVersionCode = applicationUtils.getVersionCode();

    }

    public void loadFromFile() {
        Log.v(TAG, "loadFromFile");
        File pushFile = new File(mExternalDir, mPushFileName);
        if (!pushFile.exists()) {
            Log.v(TAG, "loadFromFile: file DOES NOT exists yet");
        } else {
            // Class-level lock shared with updateStorage, so parsing does not run while
            // updateStorage renames the files.
            synchronized (PushStorage.class) {
                try {
                    parsePushes();
                } catch (Exception e) {
                    Log.w(TAG, "loadFromFile: ", e);
                }
            }
        }
    }

    private void parsePushes() throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        File pushFile = getPushFile();
        FileInputStream pushFileStream = new FileInputStream(pushFile);
        try {
            xpp.setInput(pushFileStream, "utf-8");

            int eventType = xpp.getEventType();

            // Built locally and null until the pushes start tag, so push elements are expected
            // inside pushes.
            HashMap<String, Push> pushes = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String startTagName = xpp.getName();
                        if (startTagName.equalsIgnoreCase("pushes")) {
                            pushes = new HashMap<String, Push>();
                        } else if (startTagName.equalsIgnoreCase("push")) {
                            Push push = Push.parseXML(xpp, mAppVersionCode);
                            if (push != null) {
                                // The version range is inclusive: with minVersion 10 and
                                // maxVersion 20, app version 10, 15 or 20 is kept and 21 is
                                // skipped. A later push with the same id replaces an earlier one.
                                if (push.getMinVersion() <= mAppVersionCode && mAppVersionCode <= push.getMaxVersion()) {
                                    pushes.put(push.getId(), push);
                                } else {
                                    Log.v(TAG, "parsePushes: skipping push %s, minVersion=%d, maxVersion=%d, mAppVersionCode=%d",
                                            push.getId(), push.getMinVersion(), push.getMaxVersion(), mAppVersionCode);
                                }
                            }
                        } else {
                            // Any start tag other than pushes or push that reaches this loop
                            // aborts the parse with an exception, which loadFromFile catches.
                            throw new IllegalArgumentException("Unexpected start tag " + startTagName);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String tagName = xpp.getName();
                        if (tagName.equalsIgnoreCase("pushes")) {
                            // Publishes the completed map in one assignment.
                            mPushes = pushes;
                        } else if (!tagName.equalsIgnoreCase("push")) {
                            throw new IllegalArgumentException("Unexpected end tag " + tagName);
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } finally {
            pushFileStream.close();
        }
        // Keeps getPushes from returning null after a parse.
        if (mPushes == null) {
            mPushes = new HashMap<String, Push>();
        }

        Log.v(TAG, "parsePushes: pushes count=%d", mPushes.size());
    }

    public File getPushFile() {
        return new File(mExternalDir, mPushFileName);
    }

    /**
     * Replaces the push file with fileToCopyFrom in three steps: the current file is renamed to
     * the temp name, the new file is renamed to the working name, then the temp is deleted.
     * Returns false only when one of the first two renames fails, and in the second case a rename
     * back of the old file is attempted. The given date becomes both the file's timestamp and the
     * stored modified date.
     */
    public boolean updateStorage(File fileToCopyFrom, Calendar availableModifiedDate) {
        Log.v(TAG, "updateStorage");
        boolean result = false;
        synchronized (PushStorage.class) {
            String tempFileName = String.format(TEMP_FILE_NAME_FORMAT, mPushFileName);
            File oldTempFile = new File(mExternalDir, tempFileName);

            File pushFile = getPushFile();

            if (pushFile.exists() && !pushFile.renameTo(oldTempFile)) {
                Log.w(TAG, "updateStorage: failed renamed current file");
            } else if (fileToCopyFrom.exists() && !fileToCopyFrom.renameTo(pushFile)) {
                Log.w(TAG, "updateStorage: failed renamed temp file to working one");

                oldTempFile.renameTo(pushFile);
            } else {
                Log.v(TAG, "updateStorage: renamed temp file to working one");
                // pushFile can be missing here when fileToCopyFrom did not exist. In that case the
                // old file is moved back instead, and no date is stored.
                if (pushFile.exists()) {
                    boolean oldFileDeleted = oldTempFile.delete();
                    Log.v(TAG, "updateStorage: oldFileDeleted=%b", oldFileDeleted);


                    Log.v(TAG, "updateStorage: new file modified=%s", DateFormat.format("yyy-MMM-dd hh:mm:ss aa", availableModifiedDate));

                    pushFile.setLastModified(availableModifiedDate.getTimeInMillis());

                    // getPushFileModifiedDate reads this value, not the file timestamp; commit
                    // writes it synchronously.
                    mPreferences.edit().putLong(KEY_LAST_MODIFIED, availableModifiedDate.getTimeInMillis()).commit();
                } else {
                    // rename back the old file
                    boolean oldRenamedBack = oldTempFile.renameTo(pushFile);
                    Log.v(TAG, "updateStorage: renaming back the old file=%b", oldRenamedBack);
                }

                // Also true when there was no new file and the old one was moved back.
                result = true;
            }
        }
        return result;
    }

    public Map<String, Push> getPushes() {
        return mPushes;
    }

    public Calendar getPushFileModifiedDate() {
        // -1 means updateStorage has never completed a swap, which gives null.
        long lastModified = mPreferences.getLong(KEY_LAST_MODIFIED, -1);
        Calendar lastModifiedDate;
        if (lastModified == -1) {
            lastModifiedDate = null;
        } else {
            // The millisecond value is absolute; GMT only sets how the calendar's fields read.
            lastModifiedDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            lastModifiedDate.setTimeInMillis(lastModified);
        }
        return lastModifiedDate;
    }
}
