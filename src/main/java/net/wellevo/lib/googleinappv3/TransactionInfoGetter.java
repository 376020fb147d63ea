/*
 * Base class for polling a payment server until a transaction is confirmed or polling ends.
 * callHttpUntilTimeoutOrSuccess calls prepare once and looks up the stored row for transactionId.
 * It then repeats doOneStep, spaced by at least minHttpCheckingTimeBeforeCalls, until a step
 * returns true, httpCheckingTimeout passes or the limits count runs out, and calls onTimeout in
 * the last two cases. Subclasses supply the steps and the payment method. The helpers build the
 * status URL and pull the "result" field from the reply.
 */
package net.wellevo.lib.googleinappv3;

import android.content.Context;
import android.util.Log;

import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.MonetizationConfiguration;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.asynchttptask.AsyncHttpTaskManager;
import net.wellevo.lib.base64.Base64;
import net.wellevo.lib.transactionstorage.TransactionStorageDbAdapter;

import org.json.JSONObject;

public abstract class TransactionInfoGetter {

    // start delay for http tasks
    public static long startDelayForHttpTasks = 60 * 10 * 1000; // 10 minutes

    // the period of time to try to get response from http server
    public static long httpCheckingTimeout = 60 * 3 * 1000L; // 3 minutes

    // the minimal period of time between http requests (in milliseconds)
    public static long minHttpCheckingTimeBeforeCalls = 10 * 1000L; // 10 seconds

    /**
     * 0 means no cap. A positive n allows exactly n doOneStep calls: with limits = 2, l goes 2 to
     * 1 to 0 and the loop breaks after the second failed step.
     */
    public static int limits = 0;

    private Context context;

    private String transactionId;

    /**
     * Null until callHttpUntilTimeoutOrSuccess has looked up the stored row.
     */
    private Integer notificationId;

    protected void prepare() {
    }

    // returns true if transaction is successfully charged
    protected boolean doOneStep() {
        // The default never succeeds, so the base class polls until the timeout.
        return false;
    }

    protected void onTimeout() {
    }

    public TransactionInfoGetter(Context context, String transactionId) {
        super();
        this.context = context;
        this.transactionId = transactionId;
    }

    public void callHttpUntilTimeoutOrSuccess() {
        if (MonetizationConfiguration.unitTestMode) {
            try {
                Thread.sleep(100); // to allow writing to DB
            } catch (InterruptedException e) {
            }
        }
        prepare();

        long lastCheckTime = System.currentTimeMillis();
        long timeout = lastCheckTime + httpCheckingTimeout;

        int l = limits;
        // The transaction must already be stored, which is why callers save it to the database
        // before polling.
        notificationId = new TransactionStorageDbAdapter(context).findByTransactionId(transactionId).getId();
        while (System.currentTimeMillis() < timeout) {
            if (doOneStep()) {
                return;
            }
            // Spaces the steps at least 10 s apart. A step that took 3000 ms is followed by a 7000
            // ms sleep; one that took 12000 ms gives a negative value and no sleep. Over the
            // 180000 ms timeout, quick steps allow about 18 calls.
            long timeToSleep = minHttpCheckingTimeBeforeCalls - (System.currentTimeMillis() - lastCheckTime);
            Log.d("MONETIZATION", "checkTransactionByHttp: timeToSleep = " + timeToSleep);
            if (timeToSleep > 0) {
                try {
                    Thread.sleep(timeToSleep);
                } catch (InterruptedException e) {
                }
            }
            lastCheckTime = System.currentTimeMillis();
            // The local counter copies limits once at the start, so changing limits mid-run only
            // switches the check on or off.
            if (limits > 0) {
                l--;
                if (l <= 0) {
                    break;
                }
            }
        }
        // Also reached when the limits counter stops the loop, not only when time runs out; a
        // successful step returns before this.
        onTimeout();
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    /**
     * Gets the class to notify about the transaction result
     */
    public abstract Class getClassToNotify();

    public abstract PaymentMethod getPaymentMethod();

    public Context getContext() {
        return context;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Produces serverHost + "/api1/billing/get_payment_status?event_id=" + eventId + "&account=" +
     * accountName. When productName is not null it adds "&product_name=" followed by the Base64 of
     * its bytes in the platform default charset.
     */
    protected String getUrlForHttpTransactionResultChecking(String eventId, String productName) {

        DonateServiceUtils serviceUtils = new DonateServiceUtils(getContext());

        String smsIdPrefix = "event_id=";
        String serverHost = serviceUtils.getServerHost();
        String url = serverHost + "/api1/billing/get_payment_status?" + smsIdPrefix + eventId;

        String accountPrefix = "&account=";
        String accountName = serviceUtils.getPrimaryAccountName("");

        url += accountPrefix + accountName;
        String productNamePrefix = "&product_name=";
        if (productName != null) {
            url += productNamePrefix + Base64.encode(productName.getBytes());
        }
        return url;
    }

    /**
     * Returns null if the fetch throws. It returns "" if the reply is not JSON or has no "result"
     * field. Otherwise it returns the result lowercased, so {"result":"Confirmed"} gives
     * "confirmed".
     */
    protected String getTransactionInfoResult(String eventId, String url, int attempts, Class postDataFormat) {
        Log.d("MONETIZATION", "getSmsResultFromHttp for " + eventId);

        PaymentMethod omm = getPaymentMethod();

        String smsResult = "";

        try {
            AsyncHttpTaskManager asyncHttpTaskManager = AsyncHttpTaskManager.getInstance(getContext());
            // attempts and startDelayForHttpTasks are handed to
            // AsyncHttpTaskManager.getUrlDirectrly unchanged.
            smsResult = asyncHttpTaskManager.getUrlDirectrly(getContext(), url, postDataFormat, attempts,
                    startDelayForHttpTasks);
            Log.d("MONETIZATION", "TransactionInfoGetterForSms.getSmsResultFromHttp received " + smsResult);
        } catch (Exception e) {
            Log.e("MONETIZATION", "Donate Data Service: getSmsResultFromHttp error: " + e.toString());
            return null;
        }
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(smsResult);
            result = jsonObject.getString("result").toString();
        } catch (Exception e) {
            Log.e("MONETIZATION", "Donate Data Service: getSmsResultFromHttp get JSON object error: " + e.toString());
        }
        String LowerResult = result.toLowerCase();
        Log.d("MONETIZATION", "received answer: " + result.toLowerCase());
        return LowerResult;
    }

}
