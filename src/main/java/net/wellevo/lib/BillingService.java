/*
 * Android service that turns incoming intents about a purchase into PurchaseResponse callbacks on
 * one registered PurchaseListener, and records in local storage which side was informed. It
 * handles three actions: money charged, cancelled and SDK server notified; any other action is
 * only logged. The listener is held through a static weak reference set by setListener, so events
 * are delivered only while something else keeps that listener strongly reachable. Binding is not
 * supported, and each start returns START_STICKY.
 */
package net.wellevo.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.wellevo.lib.googleinappv3.Purchase;

public class BillingService extends Service {
    public static final String ACTION_NOTIFIED_SDK_SERVER = "wellevo.NOTIFIED_SDK_SERVER";
    public static final String ACTION_MONEY_CHARGED = "wellevo.MONEY_CHARGED";
    public static final String BILLING_SERVICE_REQUEST_PURCHASE = "BILLING_SERVICE_REQUEST_PURCHASE";
    public static final String ACTION_CANCELLED = "ACTION_CANCELLED";
    public static boolean testMode = false;
    public static Class<?> testMarketService = null;
    /**
     * Starts empty, so get() returns null and events are only logged until setListener is called;
     * a later setListener replaces the previous listener.
     */
    static WeakReference<PurchaseListener> purchaseListenerWeakReference = new WeakReference<>(null);
    /**
     * Counts constructed instances; each instance keeps its own number, which is only used in the
     * log line.
     */
    static int instanceCounter = 0;
    int instanceNumber = 0;

    public static void setListener(PurchaseListener listener) {
        purchaseListenerWeakReference = new WeakReference<>(listener);
    }

    public BillingService() {
        instanceNumber = instanceCounter++;
        Log.i("MONETIZATION", "instanceCounter=" + instanceNumber);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system can receive a null intent; it is logged and
        // nothing else happens.
        if (intent != null) {
            try {
                String action = intent.getAction();
                Log.i("MONETIZATION", "BillingService onStart action: " + action);
                if (ACTION_MONEY_CHARGED.equals(action)) {
                    Purchase purchase = (Purchase) intent.getSerializableExtra("purchase");
                    Integer paymentStateId = intent.getIntExtra("paymentState", 0);
                    // The paymentState extra is an ordinal into PaymentState; a missing extra
                    // defaults to 0, the first constant. An out-of-range value throws, the outer
                    // catch logs it, and no callback is made.
                    PaymentState paymentState = PaymentState.values()[paymentStateId];
                    PurchaseListener listener = purchaseListenerWeakReference.get();
                    if (listener != null) {
                        try {
                            listener.onPurchaseEventReceive(new PurchaseResponse(
                                    PaymentMethod.PAYMENT_METHOD2,
                                    paymentState,
                                    purchase.getOrderId(),
                                    purchase.getDeveloperPayload(),
                                    null));
                            // A record is updated only when the purchase has an order id; this
                            // action marks the first informed flag true and the second false.
                            if (purchase.getOrderId() != null) {
                                BillingManagerHelper billingManagerHelper = new BillingManagerHelper(getApplicationContext(), PaymentMethod.PAYMENT_METHOD2);
                                billingManagerHelper.setApplicationInformed(purchase.getOrderId(), true, false);
                            }
                        } catch (Exception e) {
                            Log.e("MONETIZATION", "InApp, listener.onPurchaseEventReceive for " + paymentState + " for order id: " + purchase.getOrderId() + ": " + e.toString());
                        }
                    } else {
                        Log.w("MONETIZATION", "PurchaseListener is empty, so notification server will not be informed");
                    }

                } else if (ACTION_CANCELLED.equals(action)) {
                    PurchaseListener listener = purchaseListenerWeakReference.get();
                    Integer paymentStateId = intent.getIntExtra("paymentState", 0);
                    PaymentState paymentState = PaymentState.values()[paymentStateId];
                    if (listener != null) {
                        try {
                            listener.onPurchaseEventReceive(new PurchaseResponse(
                                    PaymentMethod.PAYMENT_METHOD2,
                                    paymentState,
                                    null,
                                    null,
                                    null));
                        } catch (Exception e) {
                            Log.e("MONETIZATION", "InApp, listener.onPurchaseEventReceive for " + paymentState);
                        }
                    } else {
                        Log.w("MONETIZATION", "PurchaseListener is empty, so notification server will not be informed");
                    }
                } else if (ACTION_NOTIFIED_SDK_SERVER.equals(action)) {
                    Purchase purchase = (Purchase) intent.getSerializableExtra("purchase");
                    Integer paymentStateId = intent.getIntExtra("paymentState", 0);                    
                    PaymentState paymentState = PaymentState.values()[paymentStateId];
                    Log.d("MONETIZATION", "paymentState=" + paymentState);
                    // Same flow as the money-charged branch, except the stored flags are set the
                    // other way round: false, true.
                    PurchaseListener listener = purchaseListenerWeakReference.get();
                    if (listener != null) {
                        try {
                            listener.onPurchaseEventReceive(new PurchaseResponse(
                                    PaymentMethod.PAYMENT_METHOD2,
                                    paymentState,
                                    purchase.getOrderId(),
                                    purchase.getDeveloperPayload(),
                                    null));
                            if (purchase.getOrderId() != null) {
                                BillingManagerHelper billingManagerHelper = new BillingManagerHelper(getApplicationContext(), PaymentMethod.PAYMENT_METHOD2);
                                billingManagerHelper.setApplicationInformed(purchase.getOrderId(), false, true);
                            }
                        } catch (Exception e) {
                            Log.d("MONETIZATION", "InApp, listener.onPurchaseEventReceive for " + paymentState + " for order id: " + purchase.getOrderId() + ": " + e.toString());
                        }
                    } else {
                        Log.w("MONETIZATION", "PurchaseListener is empty, so notification server will not be informed");
                    }
                }
            } catch (Exception e) {
                // Catches any failure from extras, state lookup or storage so that it never leaves
                // onStartCommand.
                Log.e("MONETIZATION", "onStart: ", e);
            }
        } else {
            Log.w("MONETIZATION", "BillingService received null intent");
        }
        return Service.START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is used only through start intents.
        return null;
    }

}
