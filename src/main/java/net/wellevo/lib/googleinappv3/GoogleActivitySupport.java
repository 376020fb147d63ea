/*
 * Runs a single in-app purchase through the Play billing service (API version 3) and then closes.
 * onCreate binds the service, and the connection callback asks for a buy intent for the static
 * productId and metaInfo, which the launcher sets before starting the activity. It then launches
 * that intent with request code 1001. onActivityResult hands the result to a background thread.
 * That thread stores the transaction, tells BillingService MONEY_CHARGED or CANCELLED, and polls
 * the payment server through TransactionInfoGetterForGoogle.
 */
package net.wellevo.lib.googleinappv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.BillingService;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PaymentState;
import net.wellevo.lib.transactionstorage.TransactionStorageManager;

public class GoogleActivitySupport extends Activity {

    /**
     * Null until onServiceConnected runs, and reset to null when the service disconnects.
     */
    private IInAppBillingService mService;

    /**
     * These static fields are shared with GoogleInAppBillingManagerV3.requestPurchase and must be
     * assigned before the activity starts, because onServiceConnected reads them. A second request
     * made in between overwrites them.
     */
    public static String productName;

    public static String productId;

    /**
     * Passed as the developer payload argument of getBuyIntent.
     */
    public static String metaInfo;

    /**
     * Drives the purchase: it fires only after the bind in onCreate succeeds, so the buy request
     * never runs before the service is available.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            try {
                // API version 3 and item type "inapp". The returned bundle holds the purchase UI
                // as a PendingIntent under "BUY_INTENT".
                Bundle buyIntentBundle = mService.getBuyIntent(3,
                        getApplicationContext().getPackageName(), productId, "inapp", metaInfo);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Without a pending intent no activity result will ever arrive, so CANCELLED is
                // reported to BillingService here and the activity closes.
                if (pendingIntent == null) {
                    Log.w("MONETIZATION",
                            "Unable to start purchase (pendingIntent is null). Maybe you have already bought this item?");
                    Intent intent = new Intent("ACTION_CANCELLED");
                    intent.setClass(getApplicationContext(), BillingService.class);
                    intent.putExtra("paymentState", PaymentState.CANCELLED.ordinal());
                    getApplicationContext().startService(intent);
                    finish();
                } else {
                    // Request code 1001 must match the check in onActivityResult. The three zeros
                    // are the fill-in intent's flag mask, flag values and extra flags.
                    GoogleActivitySupport.this.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    // make sure transaction data will be restored later
                    TransactionStorageManager.needToCallGoogleForTransactionRestoring = true;
                }
            } catch (Exception e) {
                // Any failure while requesting or launching the buy intent is logged and the
                // activity closes, with no state sent to BillingService.
                Log.e("MONETIZATION", "GoogleActivitySupport payment failed " + e.toString(), e);
                finish();
            }
        }
    };

    /**
     * Held weakly so this static field does not keep the Monetization object alive; assigned
     * through setMonetization.
     */
    public static WeakReference<Monetization> weakMonetization;

    // Result code: Success
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    // Base for IAB helper error codes
    public static final int IABHELPER_ERROR_BASE = -1000;
    // Key for the response code in the Intent returned by Android.
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Builds a "code:text" description. Codes at or below -1000 index the helper table by -1000 -
     * code, so -1005 gives index 5, "-1005:User cancelled", and -1009 gives index 9, which is past
     * the 9 entries, so "-1009:Unknown IAB Helper Error". Codes 0 to 8 index the billing table
     * directly, for example 7 gives "7:Item Already Owned". Anything else, such as -1 or 12, gives
     * "code:Unknown".
     */
    public static String getResponseDesc(int code) {
        String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" + "-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/" + "-1004:Send intent failed/"
                + "-1005:User cancelled/" + "-1006:Unknown purchase response/" + "-1007:Missing token/"
                + "-1008:Unknown error").split("/");
        String[] billinghelper_msgs = ("0:OK/1:User Canceled/2:Unknown/" + "3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/" + "7:Item Already Owned/8:Item not owned").split("/");

        // -1000 itself maps to index 0, so it returns the "0:OK" entry.
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelper_msgs.length) {
                return iabhelper_msgs[index];
            } else {
                return String.valueOf(code) + ":Unknown IAB Helper Error";
            }
        } else {
            if (code >= 0 && code < billinghelper_msgs.length) {
                return billinghelper_msgs[code];
            } else {
                return String.valueOf(code) + ":Unknown";
            }
        }
    }

    // Workaround to bug where sometimes response codes come as Long instead
    // of Integer
    int getResponseCodeFromIntent(Intent i) {
        // A missing code counts as OK and a Long is narrowed to int. Any other type throws a
        // RuntimeException, which the worker thread in onActivityResult catches and reports as
        // CANCELLED.
        Object code = i.getExtras().get(RESPONSE_CODE);
        if (code == null) {
            Log.e("MONETIZATION", "Intent with no response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            Log.e("MONETIZATION", "Unexpected type for intent response code.");
            Log.e("MONETIZATION", code.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
        }
    }

    boolean showInAppDialog = false;

    /**
     * Only request 1001 is processed, but finish() runs for every request code. Processing
     * continues on its own thread because saving to the database and polling the server block, and
     * callHttpUntilTimeoutOrSuccess can run for up to httpCheckingTimeout.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 1001) {

            // The activity finishes at once, so this thread uses only the application context.
            new Thread() {
                public void run() {
                    try {
                        int responseCode = getResponseCodeFromIntent(data);
                        // Both the activity result and the billing response code must be OK before
                        // the purchase is recorded.
                        if (resultCode == RESULT_OK) {
                            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                                // Parses the purchase JSON. A parse error reaches the generic
                                // catch below and is reported as CANCELLED.
                                Purchase newPurchase = new Purchase(purchaseData, dataSignature);
                                BillingManagerHelper bmh = new BillingManagerHelper(getApplicationContext(),
                                        PaymentMethod.PAYMENT_METHOD2);
                                // The database record id is kept on the purchase so that later
                                // steps can refer to the stored row.
                                newPurchase.setTransactionStorageRecordId(bmh.saveTransactionToDatabase(newPurchase
                                        .getOrderId(), newPurchase.getDeveloperPayload(), newPurchase.getSku()));
                                // The transaction is marked as charged before BillingService is
                                // told, so the stored state already matches the MONEY_CHARGED
                                // message.
                                bmh.setMoneyCharged(newPurchase.getOrderId());
                                Intent intent = new Intent("wellevo.MONEY_CHARGED");
                                intent.setClass(getApplicationContext(), BillingService.class);
                                intent.putExtra("purchase", newPurchase);
                                intent.putExtra("paymentState", PaymentState.MONEY_CHARGED
                                        .ordinal());
                                getApplicationContext().startService(intent);
                                TransactionInfoGetterForGoogle infoGetter = new TransactionInfoGetterForGoogle(
                                        getApplicationContext(), newPurchase);
                                // The row saved above must exist first, because the getter looks
                                // the transaction up by order id. This call blocks until the
                                // server confirms or the timeout or limit ends polling.
                                infoGetter.callHttpUntilTimeoutOrSuccess();
                            } else {
                                // This case is only logged, and BillingService receives no payment
                                // state for it.
                                Log.e("MONETIZATION",
                                        "Result code was OK but in-app billing response was not OK: "
                                                + getResponseDesc(responseCode));
                            }
                        } else if (resultCode == RESULT_CANCELED) {
                            // A user cancel arrives as RESULT_CANCELED, and the response code is
                            // decoded only for the log.
                            Log.i("MONETIZATION", "Purchase canceled - Response: " + getResponseDesc(responseCode));
                            Intent intent = new Intent("ACTION_CANCELLED");
                            intent.setClass(getApplicationContext(), BillingService.class);
                            intent.putExtra("paymentState", PaymentState.CANCELLED.ordinal());
                            getApplicationContext().startService(intent);
                        }
                    } catch (Exception e) {
                        // Any exception, including one thrown after MONEY_CHARGED was already
                        // sent, ends with a CANCELLED intent to BillingService.
                        Log.e("MONETIZATION", "Error processing purchase: " + e.toString(), e);
                        Intent intent = new Intent("ACTION_CANCELLED");
                        intent.setClass(getApplicationContext(), BillingService.class);
                        intent.putExtra("paymentState", PaymentState.CANCELLED.ordinal());
                        getApplicationContext().startService(intent);
                    }

                };
            }.start();
        }
        // Closes the activity without waiting for the worker thread.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.showInAppDialog = true;
        // The explicit package limits the bind to the Play Store billing service; Android 5.0 and
        // later reject implicit service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
    }

    /**
     * Stores the Monetization object weakly so this activity does not keep it alive.
     */
    public static void setMonetization(Monetization value) {
        weakMonetization = new WeakReference<Monetization>(value);
    }

}
