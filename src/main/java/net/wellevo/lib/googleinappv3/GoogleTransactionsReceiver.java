/*
 * Restores every owned in-app purchase from Google and records each one locally. getTransactions
 * binds the Play billing service. On connect, a background thread pages through getPurchases using
 * continuation tokens, saves each purchase as charged and polls the payment server for it before
 * moving to the next. The service is unbound once all pages are done.
 */
package net.wellevo.lib.googleinappv3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.exception.PurchaseException;

import org.json.JSONException;

public class GoogleTransactionsReceiver {

    private IInAppBillingService mService;

    Context context;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);

            // A worker thread is needed because each page is an IPC call and every purchase blocks
            // on HTTP polling.
            new Thread() {
                public void run() {
                    try {
                        restoreAllTransactions(context, mService);
                        // The unbind happens only after every page has been processed.
                        if (mServiceConn != null) {
                            context.unbindService(mServiceConn);
                        }
                    } catch (Exception e) {
                        Log.e("MONETIZATION", "GoogleTransactionsReceiver onServiceConnected failed " + e.toString(),
                                e);
                    }
                };
            }.start();

        }
    };

    public GoogleTransactionsReceiver(Context context) {
        super();
        this.context = context;
    }

    private void restoreAllTransactions(Context context, IInAppBillingService mService) throws RemoteException,
            PurchaseException {
        // A null token asks for the first page. The loop keeps going while a response carries
        // "INAPP_CONTINUATION_TOKEN".
        String continueToken = null;

        do {
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(),
                    "inapp", continueToken);

            // A null bundle ends the restore for all remaining pages.
            if (ownedItems == null) {
                return;
            }

            int response = getResponseCodeFromBundle(ownedItems);

            // The three lists run in parallel: index i in each one describes the same purchase.
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                Log.d("MONETIZATION", "sku of restored item: " + ownedSkus.get(i));
                // A JSONException skips only this purchase. Any other exception aborts the whole
                // restore and reaches the thread's catch.
                try {
                    Purchase newPurchase = new Purchase(purchaseData, signature);
                    BillingManagerHelper bmh = new BillingManagerHelper(context, PaymentMethod.PAYMENT_METHOD2);
                    // Purchases are handled one after another and each can poll until timeout.
                    // With the defaults, three purchases that are never confirmed take roughly
                    // three times httpCheckingTimeout, about 9 minutes.
                    newPurchase.setTransactionStorageRecordId(bmh.saveTransactionToDatabase(newPurchase.getOrderId(),
                            newPurchase.getDeveloperPayload(), newPurchase.getSku()));
                    bmh.setMoneyCharged(newPurchase.getOrderId());
                    Log.i("MONETIZATION", "Restored from google transaction with order id=" + newPurchase.getOrderId()
                            + " and token=" + newPurchase.getToken());
                    TransactionInfoGetterForGoogle infoGetter = new TransactionInfoGetterForGoogle(context, newPurchase);
                    infoGetter.callHttpUntilTimeoutOrSuccess();
                } catch (JSONException e) {
                    Log.e("MONETIZATION", "new Purchase failed: " + e.toString(), e);
                }
            }

        } while (continueToken != null);
    }

    /**
     * Bundle keys that getPurchases uses for the item, purchase data and signature lists.
     */
    final public static String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    final public static String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    final public static String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    // Result code: Success
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    // Key for the response code in the Intent returned by Android.
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    // Workaround to bug where sometimes response codes come as Long instead
    // of Integer
    int getResponseCodeFromBundle(Bundle responseBundle) {
        // Same decoding as GoogleActivitySupport.getResponseCodeFromIntent, but reads a bundle: a
        // null code means OK, a Long is narrowed to int, and any other type throws.
        Object code = responseBundle.get(RESPONSE_CODE);
        if (code == null) {
            Log.e("MONETIZATION", "Bundle with null response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            Log.e("MONETIZATION", "Unexpected type for bundle response code.");
            Log.e("MONETIZATION", code.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
    }

    /**
     * Entry point: starts the bind, and the restore then runs asynchronously from the connection
     * callback.
     */
    public void getTransactions() {

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

}
