/*
 * Shows the player's coin balance and a grid of enabled refill methods. Tapping a method hands it
 * to RefillManager. Its onRefill callback and a CoinsUpdateReceiver both run one shared runnable
 * that redraws the balance and rebuilds the grid. The receiver is registered in onCreate and
 * unregistered in onDestroy. If the activity was started with a product id, closing it or pressing
 * back buys that product through PurchaseController, but only when the product is not yet
 * available and the balance covers its current price. The request is then dropped.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.coins.CoinsUpdateReceiver;
import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.coins.RefillMethod;
import com.bridetro.talkingsmeshariki.coins.RefillMethodsAdapter;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.purchases.PurchaseController;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.view.DialogFactory;

public class CoinRefillActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, RefillManager.RefillListener {

    private static final String TAG = CoinRefillActivity.class.getSimpleName();
    private GridView mGrid;
    private RefillMethodsAdapter mAdapter;
    private CoinKeeper mCoinKeeper;
    private StatisticsManager mStatisticsManager;
    /**
     * Callers put the id of the product they want bought after the refill under this key.
     */
    public static final String EXTRA_PRODUCT_ID = "extra_product_id";
    private PurchaseController mPurchaseController;
    private Product mRequestedProduct;
    private RefillManager mRefillManager;
    private CoinsUpdateReceiver mCoinsUpdateReceiver;
    private PreferencesHelper mPreferences;

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog result = null;
        if(id == DialogIds.SMALL_CONFIRMATION){
            // The arguments passed when this dialog is shown must carry the refill method id under
            // this exact key.
            String refillMethodId = args.getString("extra_refill_method_id"); 
            RefillMethod refillMethod = mRefillManager.getRefillMethod(refillMethodId);
            result = DialogFactory.getMarketFeedBackConfirmationDialog(this, refillMethod, mRefillManager);
        } else {
            result = super.onCreateDialog(id, args);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatisticsManager.getInstance(getApplicationContext()).logView("Buy coins");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coin_refill_methods);
        Intent intent = getIntent();
        String productId;
        // Without the extra, productId stays null, so no product is requested.
        if(intent.hasExtra(EXTRA_PRODUCT_ID)){
            productId = intent.getStringExtra(EXTRA_PRODUCT_ID);
        } else {
            productId = null;
        }

        mPreferences = new PreferencesHelper(this);
        mGrid = (GridView) findViewById(R.id.refill_methods_grid);
        mCoinKeeper = new CoinKeeper(this);
        mPurchaseController = new PurchaseController(this);
        mRefillManager = new RefillManager(this, mCoinKeeper);
        mRefillManager.setListener(this);
        mGrid.setOnItemClickListener(this);
        ImageButton closeButton = (ImageButton) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        mRequestedProduct = mPurchaseController.getProductManager().getProduct(productId);
        if(mRequestedProduct == null){
        }
        // The runnable is a field initializer, so it already exists here, because field
        // initializers run at construction, before onCreate.
        mCoinsUpdateReceiver = new CoinsUpdateReceiver(UPDATE_BALANCE_RUNNABLE_BALANCE_AND_ITEMS, this);
        mCoinsUpdateReceiver.register();
    }

    /**
     * Reads the balance fresh from CoinKeeper on each call, so it reflects any refill made since
     * the last update.
     */
    private void updateBalance() {
        TextView balanceText = (TextView) findViewById(R.id.balance);
        balanceText.setText(Integer.toString(mCoinKeeper.getBalance()));
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        if(mCoinsUpdateReceiver != null){
            mCoinsUpdateReceiver.unRegister();
            mCoinsUpdateReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Redraws the balance and grid on every return to the foreground, then lets RefillManager
     * perform any pending reward.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateBalance();
        updateItems();
        mRefillManager.performPendingReward();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds a new adapter over the currently enabled methods on each call. Methods enabled or
     * disabled by a refill therefore show up in the grid.
     */
    private void updateItems() {
        RefillMethod[] refillMethods = mRefillManager.getEnabledMethods();
        mAdapter = new RefillMethodsAdapter(this, refillMethods);
        mGrid.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_close){
            buyProductIfOneRequested();
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes into the adapter most recently set on the grid by updateItems.
        mRefillManager.refillWith(mAdapter.getItem(position));
    }

    @Override
    public void onBackPressed() {
        buyProductIfOneRequested();
        super.onBackPressed();
    }

    /**
     * Called from both the close button and back. Clearing mRequestedProduct afterwards means one
     * request triggers at most one purchase attempt.
     */
    private void buyProductIfOneRequested() {
        if(mRequestedProduct != null){
            ProductManager productManager = mPurchaseController.getProductManager();
            if(mRequestedProduct != null && !productManager.isProductAvailable(mRequestedProduct)
                    && 
                    mCoinKeeper.isEnoughMoney(mRequestedProduct.getPriceCurrent(this))){
                Log.v(TAG, "buyProductIfOneRequested: productId=%s", mRequestedProduct.getId());
                if(mCoinKeeper.isEnoughMoney(mRequestedProduct.getPriceCurrent(this))){
                    mPurchaseController.buy(mRequestedProduct);
                } else {
                    Log.w(TAG, "onActivityResult: still NOT enough money");
                }
            }
            mRequestedProduct = null;
        }
    }

    /**
     * Posts the redraw to the UI thread, so views are touched there whichever thread the callback
     * comes from.
     */
    @Override
    public void onRefill(RefillMethod refillMethod) {
        runOnUiThread(UPDATE_BALANCE_RUNNABLE_BALANCE_AND_ITEMS);
    }

    private final Runnable UPDATE_BALANCE_RUNNABLE_BALANCE_AND_ITEMS = new Runnable() {

        @Override
        public void run() {
            updateBalance();
            updateItems();
        }
    };
}
