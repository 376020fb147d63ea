/*
 * Maps a fixed set of debug action strings to reset and test operations on stored app state:
 * feedback, coins, purchases, rewards, offers, preferences and downloaded content. It is
 * registered at runtime with register, which uses the filter built in the constructor, and removed
 * with unRegister. Each broadcast runs at most one branch, chosen by action name with case
 * ignored.
 */
package com.bridetro.talkingsmeshariki.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridetro.talkingsmeshariki.animation.auxanimation.AuxAnimationManager;
import com.bridetro.talkingsmeshariki.cartoons.CartoonsHelper;
import com.bridetro.talkingsmeshariki.cartoons.download.CartoonDownloads;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.coins.RewardStatus;
import com.bridetro.talkingsmeshariki.feedback.FeedbackStatus;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallManager;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallService;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallStorage;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.youtube.util.ApplicationUtils;

public class DebugReceiver extends BroadcastReceiver {

    private static final String TAG = DebugReceiver.class.getSimpleName();

    /**
     * Built once in the constructor with all nine actions; register passes it to the context, so
     * only these actions reach onReceive.
     */
    private IntentFilter intentFilter;

    private static final String ACTION_RESET_COINS =
            "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_NAUDI";
    
    private static final String ACTION_ADD_COINS =
            "com.bridetro.talkingsmeshariki.debug.ACTION_DAVANA_NAUDI";
    
    private static final String ACTION_RESET_PURCHASED_PRODUCTS =
            "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_NOPIRKTAS_PARTIKUMS";

    private static final String ACTION_RESET_REWARD_STATUS =
            "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_DAVANAS_STATUS";

    private static final String ACTION_RESET_FEED_BACK_STATUS =
            "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_FEED_BACK_STATUS";

    private static final String ACTION_RESET_OFFERS =
            "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_OFFERS";
    
    public static final String ACTION_SHOW_TOAST =
            "com.bridetro.talkingsmeshariki.debug.ACTION_SHOW_TOAST";
    
    public static final String ACTION_RESET_DOWNLOADS =
            "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_DOWNLOADS";
    
    public static final String ACTION_RESET_PREFERENCES =
            "com.bridetro.talkingsmeshariki.debug.ACTION_RESET_PREFERENCES";

    public DebugReceiver() {

        intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_RESET_FEED_BACK_STATUS);
        intentFilter.addAction(ACTION_RESET_COINS);
        intentFilter.addAction(ACTION_ADD_COINS);
        intentFilter.addAction(ACTION_RESET_PURCHASED_PRODUCTS);
        intentFilter.addAction(ACTION_RESET_REWARD_STATUS);
        intentFilter.addAction(ACTION_RESET_OFFERS);
        intentFilter.addAction(ACTION_SHOW_TOAST);
        intentFilter.addAction(ACTION_RESET_DOWNLOADS);
        intentFilter.addAction(ACTION_RESET_PREFERENCES);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(TAG, "onReceive: %s", intent);

        String action = intent.getAction();
        // A broadcast without an action does nothing.
        if (action != null) {

            // Every reset call in the branches below shares this instance; the add-coins and toast
            // branches do not use it.
            ApplicationUtils applicationUtils = new ApplicationUtils(context);

            // Matching ignores case, so an action sent in different letter case still selects its
            // branch, and unknown actions pass through all branches with no effect.
            if (action.equalsIgnoreCase(ACTION_RESET_FEED_BACK_STATUS)) {
                new FeedbackStatus(context).resetAll(applicationUtils);
            } else if (action.equalsIgnoreCase(ACTION_RESET_COINS)) {
                new CoinKeeper(context).reset(applicationUtils);
            } else if (action.equalsIgnoreCase(ACTION_ADD_COINS)) {
                // Adds a fixed 100 coins per broadcast, so three broadcasts add 300.
                new CoinKeeper(context).addCoins(100);
            } else if (action.equalsIgnoreCase(ACTION_RESET_PURCHASED_PRODUCTS)) {
                ProductManager.getInstance(context).reset(applicationUtils);
            } else if (action.equalsIgnoreCase(ACTION_RESET_REWARD_STATUS)) {
                new RewardStatus(context).clear(applicationUtils);
            } else if (action.equalsIgnoreCase(ACTION_RESET_OFFERS)) {
                OfferWallStorage owStorage = new OfferWallStorage(context);
                // The storage is loaded from its file before the manager is built, so the reset
                // runs on the persisted offer state.
                owStorage.loadFromFile();
                new OfferWallManager(context, owStorage).reset(applicationUtils);
            } else if (action.equalsIgnoreCase(ACTION_SHOW_TOAST)) {
                // Builds a service intent from the received broadcast intent and starts
                // OfferWallService with it.
                context.startService(OfferWallService.getServiceIntent(context, intent));
            } else if (action.equalsIgnoreCase(ACTION_RESET_PREFERENCES)) {
                new PreferencesHelper(context).reset(applicationUtils);
            } else if (action.equalsIgnoreCase(ACTION_RESET_DOWNLOADS)) {
                // reset all data regarding downloads
                
                // skins
                SkinsManager.getInstance(context).reset(applicationUtils);
                
                // utensils
                new UtensilManager(context).reset(applicationUtils);
                
                // aux animations
                new AuxAnimationManager(context).reset(applicationUtils);
                
                // cartoons
                new CartoonDownloads(context).reset(applicationUtils);
                // Cartoon download records and cartoon state are reset as two separate steps,
                // making five managers in all that this branch resets.
                new CartoonsHelper(context).reset(applicationUtils);
            }
        }
    }

    public void register(Context context) {
        // Once registered, the receiver gets only the nine actions in the filter, on the main
        // thread of the registering process.
        context.registerReceiver(this, intentFilter);
    }

    public void unRegister(Context context) {
        // Context.unregisterReceiver throws IllegalArgumentException if this instance is not
        // currently registered, so each call must follow a matching register.
        context.unregisterReceiver(this);
    }
}
