/*
 * Consumes one Google purchase so the item can be bought again. consume() binds to the Play
 * billing service. When connected, the callback calls consumePurchase with the purchase token and
 * unbinds in a finally block, so each call does one bind, consume and unbind. Failures are only
 * logged.
 */
package net.wellevo.lib.googleinappv3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

public class GoogleTransactionConsumer {

    private IInAppBillingService mService;

    Purchase purchase;

    Context context;

    public GoogleTransactionConsumer(Context context, Purchase purchase) {
        super();
        this.context = context;
        this.purchase = purchase;
    }

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            try {
                // Runs on the main thread, where service connection callbacks are delivered, and
                // blocks it for the duration of the IPC call.
                consume(context, mService, purchase);
            } catch (Exception e) {
                Log.e("MONETIZATION", "GoogleTransactionsReceiver onServiceConnected failed " + e.toString(), e);
            } finally {
                if (mServiceConn != null) {
                    // The finally block unbinds even when consume throws, so the binding never
                    // outlives the attempt.
                    context.unbindService(mServiceConn);
                }
            }

        }
    };

    /**
     * Consumes the purchase so that it can be purchased again.
     */
    private void consume(Context context, IInAppBillingService mService, Purchase purchase) throws RemoteException {
        int consumeResponse = mService.consumePurchase(3, context.getPackageName(),
                purchase.getToken());
        // A nonzero response, for example 8 for an item that is not owned, is only logged, and the
        // purchase stays unconsumed.
        if (consumeResponse != 0) {
            Log.e("MONETIZATION", "consumeResponse=" + consumeResponse + " for purchase order id="
                    + purchase.getOrderId() + " and token=" + purchase.getToken());
        }
    }

    /**
     * Entry point: starts the bind, and the connection callback above does the rest
     * asynchronously.
     */
    public void consume() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

}
