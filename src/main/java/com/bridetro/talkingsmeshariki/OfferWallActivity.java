/*
 * Lists offers that are not yet installed, supplied by an OfferWallManager built over storage
 * loaded from file. Each onResume rebuilds the list, registers a receiver for the
 * offer-wall-updated broadcast and starts OfferWallService. When that broadcast arrives, the list
 * is rebuilt on the UI thread. The receiver is unregistered in onPause, so updates are picked up
 * only while the activity is in the foreground. Tapping an offer opens its referral link.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bridetro.talkingsmeshariki.offerwall.OfferWallAdapter;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallItem;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallManager;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallService;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallStorage;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.List;

public class OfferWallActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = OfferWallActivity.class.getSimpleName();
    private OfferWallUpdateReceiver mUpdateReceiver;
    private OfferWallManager mOfferWallManager;
    private PreferencesHelper mPreferenceHelper;
    
    /**
     * Posted from the receiver so that buildList touches views on the UI thread.
     */
    private final Runnable UPDATE_OFFERS_RUNNABLE = new Runnable() {
        
        @Override
        public void run() {
            buildList();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offerwall);
        // Storage is loaded before the manager is built, so the first list already shows the
        // stored offers.
        OfferWallStorage owStorage = new OfferWallStorage(this);
        owStorage.loadFromFile();
        mOfferWallManager = new OfferWallManager(this, owStorage);
        mPreferenceHelper = new PreferencesHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is drawn once before the receiver is registered. After that, each update
        // broadcast redraws it.
        buildList();
        mUpdateReceiver =  new OfferWallUpdateReceiver();
        mUpdateReceiver.register();
        // The service is started on every resume. Any update it announces by broadcast refreshes
        // the list.
        startService(OfferWallService.getStartServiceIntent(this));
    }
    
    @Override
    protected void onPause() {
        // Paired with the registration in onResume. Nulling the field keeps a later pause from
        // unregistering the receiver twice.
        if(mUpdateReceiver != null){
            mUpdateReceiver.unRegister(); 
            mUpdateReceiver = null;
        }
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-queries the manager and builds a fresh adapter each time, so offers installed since the
     * last build drop out of the list.
     */
    private void buildList() {
        Log.v(TAG, "buildList");
        List<OfferWallItem> items = mOfferWallManager.getNonInstalledOffers(getApplicationContext());
        OfferWallAdapter adapter = new OfferWallAdapter(this, items);
        ListView offerList = (ListView) findViewById(R.id.offerwall_list);
        offerList.setAdapter(adapter);
        offerList.setOnItemClickListener(this);
    }

    public static void launch(Activity parentActivity) {
        parentActivity.startActivity(new Intent(parentActivity, OfferWallActivity.class));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The offer comes from the row view's tag, not from the position, so the adapter must tag
        // every row with its OfferWallItem.
        OfferWallItem item = (OfferWallItem) view.getTag();
        String url = item.getReferralLink();
        final Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The flag starts the viewing activity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "onClick: ", e);
        }
    }
    
    private class OfferWallUpdateReceiver extends BroadcastReceiver {
        /**
         * The action string must match the one the update broadcast is sent with, or the list
         * never refreshes.
         */
        private IntentFilter mFilter = new IntentFilter("com.bridetro.talkingsmeshariki.offerwall.ACTION_OFFER_WALL_UPDATED");

        @Override
        public void onReceive(Context context, Intent intent) {
           Log.v(TAG, "onReceive: %s", intent);
           runOnUiThread(UPDATE_OFFERS_RUNNABLE);
        }
        
        public void register(){
            // Registers on the enclosing activity, so unregistering must go through the same
            // activity.
            registerReceiver(this, mFilter);
        }
        
        public void unRegister(){
            unregisterReceiver(this);
        }
    };

}
