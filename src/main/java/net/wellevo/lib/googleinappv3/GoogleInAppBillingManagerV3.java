/*
 * Entry point for the Google in-app billing v3 payment method. The constructor registers the
 * listener weakly in a static field and with BillingService, stores the context weakly and rejects
 * an empty promotion id. requestPurchase writes the product data into GoogleActivitySupport's
 * static fields and starts that activity, which performs the actual purchase. processHttpCall
 * applies the payment server's reply to the stored transaction flags. Because the context is
 * static, requestPurchase relies on the listener constructor having run in the process.
 */
package net.wellevo.lib.googleinappv3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.BillingService;
import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PurchaseListener;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.exception.PurchaseException;

public class GoogleInAppBillingManagerV3 {

    static volatile WeakReference<Activity> activity;

    /**
     * Set by the listener constructor and read by requestPurchase. Once the context is
     * garbage-collected, requestPurchase throws UNDEFINED.
     */
    static volatile WeakReference<Context> context;

    /**
     * Guarded by listenerMutex; a non-null listener replaces any earlier one.
     */
    static volatile WeakReference<PurchaseListener> lastListener;

    /**
     * Guards the last listener
     */
    private static final Object listenerMutex = new Object();

    String promotionId;

    IInAppBillingService mService;

    /**
     * A listener already present only triggers a warning and is then replaced. A null listener
     * leaves lastListener unchanged but is still passed to BillingService.setListener.
     */
    public GoogleInAppBillingManagerV3(Context ctx, PurchaseListener listener) throws PurchaseException {
        if (listener != null) {

            synchronized (listenerMutex) {
                if (lastListener != null) {
                    Log.e("MONETIZATION",
                            "Your previous listener is not empty. Please call unregisterListener method before creating new Monetization object");
                }

                lastListener = new WeakReference<PurchaseListener>(listener);
            }

        }
        BillingService.setListener(listener);
        context = new WeakReference<Context>(ctx);
        DonateServiceUtils serviceUtils = new DonateServiceUtils(ctx);

        promotionId = serviceUtils.getPromotionId();

        // Whitespace counts as empty, so "  " is rejected. The listener and context are already
        // stored by the time this check throws.
        if (promotionId == null || promotionId.trim().length() == 0) {
            throw new PurchaseConfigurationException("net.wellevo.PROMOTION_ID cannot be empty");
        }

    }

    /**
     * Leaves all static state untouched.
     */
    public GoogleInAppBillingManagerV3() throws PurchaseException {
    }

    public void getPurchases(Context ctx) {
        ServiceConnection mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        try {
            mService.getPurchases(3, ctx.getPackageName(), "inapp", null);
        } catch (RemoteException e) {
            // Only RemoteException is caught; it is logged and the method returns.
            Monetization.errorLog(ctx, "GoogleInAppBillingManagerV3 remove exception: " + e.toString(), e);
            return;
        }
    }

    public boolean isBillingAvailable(Context ctx) {
        return true;
    }

    /**
     * The reply is compared with its JSON quotes included. "confirmed" sets both the server and
     * application flags for the notification row. "unavailable_app_server" sets only the server
     * flag, with different arguments. Any other content changes nothing.
     */
    public void processHttpCall(Context ctx, String url, String content, int notificationId) throws Exception {
        Monetization.info("GoogleInAppBillingManagerV3.processHttpCall called for url: " + url + ", content: "
                + content + " notificationId: " + notificationId);
        BillingManagerHelper bmh = new BillingManagerHelper(ctx, PaymentMethod.PAYMENT_METHOD2);
        if ("\"confirmed\"".equals(content)) {
            bmh.setServerInformed(notificationId, true, true);
            bmh.setApplicationInformed(notificationId, false, true);
        } else if ("\"unavailable_app_server\"".equals(content)) {
            bmh.setServerInformed(notificationId, true, false);
        }
    }

    /**
     * The static fields must be written before the activity starts, because its service callback
     * reads them. With an activity, the result comes back to it under request code 55; otherwise
     * the context starts the activity, which needs FLAG_ACTIVITY_NEW_TASK. Returns true whenever
     * it does not throw.
     */
    public boolean requestPurchase(String productId, String productName, String metaInfo, Activity activity)
            throws PurchaseException {
        Context ctx = context.get();
        if (ctx == null) {
            throw new PurchaseException(PurchaseException.ErrorCode.UNDEFINED, "Context is null");
        }
        GoogleActivitySupport.productName = productName;
        GoogleActivitySupport.productId = productId;
        GoogleActivitySupport.metaInfo = metaInfo;
        Intent myIntent = new Intent(ctx, GoogleActivitySupport.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (activity != null) {
            activity.startActivityForResult(myIntent, 55);
        } else {
            ctx.startActivity(myIntent);
        }
        return true;
    }

    public boolean unregisterListener(PurchaseListener listener) {
        return false;
    }
}
