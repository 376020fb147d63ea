package com.bridetro.talkingsmeshariki.offerwall;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.youtube.util.ApplicationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses which stored offers to show: those whose app is not installed on the device.
 */
public class OfferWallManager {

    private final Context mContext;
    private final OfferWallStorage mStorage;

    public OfferWallManager(Context ctx, OfferWallStorage storage) {
        // The application context is held so the manager never keeps an Activity alive.
        mContext = ctx.getApplicationContext();
        mStorage = storage;
    }

    /**
     * Reads the stored offers again (OfferWallService may have replaced the file) and keeps those
     * whose package is not installed.
     */
    public List<OfferWallItem> getNonInstalledOffers(Context ctx) {
        mStorage.loadFromFile();
        // The context passed in is used here, not the stored one.
        PackageManager packageManager = ctx.getPackageManager();
        List<OfferWallItem> result = new ArrayList<OfferWallItem>();
        for (OfferWallItem item : mStorage.getOffers()) {
            try {
                // getPackageInfo throws NameNotFoundException for an app that is not installed.
                // Only those offers are kept.
                packageManager.getPackageInfo(item.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Drops the stored offers and marks them for fetching again (only in debuggable mode).
     */
    public void reset(ApplicationUtils utils) {
        if (utils.isDebuggable()) {
            mStorage.clear();
            // This marks offers as needing a fetch, the same flag OfferWallService clears after a
            // successful check.
            new PreferencesHelper(mContext).setBoolean(OfferWallService.KEY_OFFER_UPDATES, true);
        }
    }
}
