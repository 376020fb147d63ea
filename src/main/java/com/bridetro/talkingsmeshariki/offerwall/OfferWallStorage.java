/*
 * Keeps the list of offers parsed from an XML file in the app's external files dir, and the server
 * modification time of that file. A downloaded file is moved into place by updateStorage, which
 * also stores the time in a private preferences file. loadFromFile then reparses the file into
 * mOffers, which getOffers hands out. loadFromFile, updateStorage and clear lock on the class
 * object, so every instance in the process shares one lock. The list starts empty, and it keeps
 * its last value when the file is missing or fails to parse.
 */
package com.bridetro.talkingsmeshariki.offerwall;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The offers file kept in the external files dir ({@code <offers><offer .../></offers>}), as
 * fetched by OfferWallService, and the server date of that file.
 */
public class OfferWallStorage {

    private static final String TAG = OfferWallStorage.class.getSimpleName();

    private static final String PREFERENCES = "offerwall_storage_preferences";
    private static final String KEY_LAST_MODIFIED = "key_last_modified";

    private final File mExternalDir;
    private final String mFileName;
    private final SharedPreferences mPreferences;
    /**
     * Replaced as a whole by loadFromFile and clear, never changed in place; it stays empty until
     * a parse succeeds.
     */
    private List<OfferWallItem> mOffers = Collections.emptyList();

    public OfferWallStorage(Context ctx) {
        // getExternalFilesDir returns null when shared storage isn't available; the File built
        // from a null parent is then just the bare file name.
        mExternalDir = ctx.getExternalFilesDir(null);
        mFileName = ctx.getString(R.string.offerwall_file_name);
        mPreferences = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void loadFromFile() {
        Log.v(TAG, "loadFromFile");
        // Shares the lock with updateStorage and clear, so a parse never overlaps the rename or
        // the delete of the same file.
        synchronized (OfferWallStorage.class) {
            if (!getOffersFile().exists()) {
                Log.v(TAG, "loadFromFile: file DOES NOT exists yet");
                return;
            }
            try {
                mOffers = parseOffers();
            } catch (Exception e) {
                Log.w(TAG, "loadFromFile: ", e);
            }
        }
    }

    private List<OfferWallItem> parseOffers() throws XmlPullParserException, IOException {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        FileInputStream in = new FileInputStream(getOffersFile());
        try {
            xpp.setInput(in, "utf-8");
            List<OfferWallItem> offers = new ArrayList<OfferWallItem>();
            // Only start tags named offer, in any letter case, are read, wherever they sit; an
            // offer that OfferWallItem.parseXML returns as null is dropped.
            for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                if (event == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("offer")) {
                    OfferWallItem item = OfferWallItem.parseXML(xpp);
                    if (item != null) {
                        offers.add(item);
                    }
                }
            }
            Log.v(TAG, "parseOffers: offers count=%d", offers.size());
            return offers;
        } finally {
            // Closed in finally, so a parse error still releases the file.
            in.close();
        }
    }

    public List<OfferWallItem> getOffers() {
        return mOffers;
    }

    public File getOffersFile() {
        return new File(mExternalDir, mFileName);
    }

    /**
     * Puts the downloaded file in place of the stored one and keeps the server date of it.
     */
    public boolean updateStorage(File fileToCopyFrom, Calendar availableModifiedDate) {
        Log.v(TAG, "updateStorage");
        synchronized (OfferWallStorage.class) {
            File offersFile = getOffersFile();
            // renameTo moves the file rather than copying it. If it fails, the stored file and
            // date stay as they were and false is returned.
            if (!fileToCopyFrom.renameTo(offersFile)) {
                Log.w(TAG, "updateStorage: failed renamed temp file to working one");
                return false;
            }
            // The result is ignored; the date that getOffersFileModifiedDate reads comes from
            // preferences, not from the file.
            offersFile.setLastModified(availableModifiedDate.getTimeInMillis());
            // commit writes synchronously, so the date is saved before true is returned.
            mPreferences.edit().putLong(KEY_LAST_MODIFIED, availableModifiedDate.getTimeInMillis()).commit();
            return true;
        }
    }

    /**
     * Returns null until an update has once succeeded.
     */
    public Calendar getOffersFileModifiedDate() {
        // -1 marks "never updated", so a stored time of exactly -1 ms would also read as none.
        long lastModified = mPreferences.getLong(KEY_LAST_MODIFIED, -1);
        if (lastModified == -1) {
            return null;
        }
        // The zone only affects how fields are read; the instant is the stored millisecond value
        // either way.
        Calendar lastModifiedDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        lastModifiedDate.setTimeInMillis(lastModified);
        return lastModifiedDate;
    }

    /**
     * Forgets the stored offers and their date, so the next update fetches the file again.
     */
    public void clear() {
        synchronized (OfferWallStorage.class) {
            // The result of delete is ignored. Clearing the whole preferences file drops the only
            // stored key, so getOffersFileModifiedDate returns null afterwards.
            getOffersFile().delete();
            mPreferences.edit().clear().commit();
            mOffers = Collections.emptyList();
        }
    }
}
