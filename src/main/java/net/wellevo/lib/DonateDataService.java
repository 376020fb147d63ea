/*
 * Keeps a process-wide static map from tag to PurchaseListener that any code can register in, look
 * up and remove from. The service itself does not touch the map and only logs when it is started
 * with a null intent.
 */
package net.wellevo.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service holding purchase listeners registered by tag.
 */
public class DonateDataService extends Service {

    /**
     * Plain HashMap with no locking, holding one listener per tag; the same listener may sit under
     * several tags.
     */
    public static Map<String, PurchaseListener> purchaseListeners = new HashMap<String, PurchaseListener>();

    /**
     * A later registration under the same tag replaces the earlier one.
     */
    public static void addPurchaseListener(String tag, PurchaseListener purchaseListener) {
        if (purchaseListeners.containsKey(tag)) {
            purchaseListeners.remove(tag);
        }
        purchaseListeners.put(tag, purchaseListener);
    }

    public static PurchaseListener getPurchaseListener(String tag) {
        return purchaseListeners.get(tag);
    }

    /**
     * Removes every tag mapped to this exact instance, compared with == rather than equals. Tags
     * are collected first because removing from the map while iterating its keySet would throw
     * ConcurrentModificationException.
     */
    public static void removePurchaseListener(PurchaseListener purchaseListener) {
        List<String> toRemove = new ArrayList<String>();
        for (String tag : purchaseListeners.keySet()) {
            if (purchaseListeners.get(tag) == purchaseListener) {
                toRemove.add(tag);
            }
        }
        for (String key : toRemove) {
            purchaseListeners.remove(key);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {

        if (intent == null) {
            Log.w("MONETIZATION", "DonateDataService received null instead intent. Skipping");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
