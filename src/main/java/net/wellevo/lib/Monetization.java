package net.wellevo.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.wellevo.lib.db.DonateDatabaseHelper;
import net.wellevo.lib.exception.PurchaseException;
import net.wellevo.lib.exception.PurchaseException.ErrorCode;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;
import net.wellevo.lib.googleinappv3.GoogleInAppBillingManagerV3;
import net.wellevo.lib.transactionstorage.TransactionRecordInfo;
import net.wellevo.lib.transactionstorage.TransactionStorageDbAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder class for class related to monetization
 */
public class Monetization {
    /**
     * Version number of this library, kept as a compile-time constant so callers can compare it
     * without creating a Monetization.
     */
    public final static int MONETIZATION_VERSION = 34;
    public final static String TAG = "MONETIZATION";
    /**
     * Set by errorLog and never cleared here, so once true it stays true for the rest of the
     * process.
     */
    public static boolean hasErrors = false;
    /**
     * Shared by every instance; each init overwrites it, so the last constructed Monetization
     * decides the host that getServerHost reports.
     */
    private static String serverHost = null;
    private String channelAdvance;

    private Context context;
    private DonateServiceUtils donateServiceUtils;
    GoogleInAppBillingManagerV3 googleInAppBillingManagerV3;
    private PurchaseListener listener;

    /**
     * Stores the forced promotion id in a static field before init, so it also affects every later
     * DonateServiceUtils user in the process.
     */
    public Monetization(String forcedPromotionId, PurchaseListener listener, Context context) throws PurchaseException {
        DonateServiceUtils.forcedPromotionId = forcedPromotionId;
        init(listener, context);
    }

    /**
     * Constructor - main entry point for monetization in pre-paid version
     */
    public Monetization(PurchaseListener listener, Context context) throws PurchaseException {
        init(listener, context);
    }

    /**
     * Fails fast with NO_INTERNET_CONNECTION so a purchase is never started offline; paymentMethod
     * only shapes the messages.
     */
    private void checkInternetConnection(PaymentMethod paymentMethod) throws PurchaseException {
        if (!donateServiceUtils.hasInternetConnection()) {
            Log.w(TAG,paymentMethod + " cancelled because internet connection is not available");
            throw new PurchaseException(ErrorCode.NO_INTERNET_CONNECTION,
                    "no internet connection, " + paymentMethod + " cannot work without internet connection");
        }
    }

    public static void errorLog(Context context, String errorMessage) {
        errorLog(context, errorMessage, null);
    }

    /**
     * Marks hasErrors even when only logging; in unit test mode it throws instead of returning, so
     * tests fail on any logged error.
     */
    public static void errorLog(Context context, String errorMessage, Throwable t) {
        if (t != null) {
            Log.e(TAG, errorMessage, t);
        } else {
            Log.e(TAG, errorMessage);
        }
        hasErrors = true;
        if (MonetizationConfiguration.unitTestMode) {
            throw new RuntimeException("Monetization.errorLog called with message: " + errorMessage, t);
        }
    }

    /**
     * Get current value of serverHost - URL, which will be used to access Monetization website,
     * @return URL
     */
    public static String getServerHost() {
        // Lazily falls back to the default host when no instance has run init yet; after any init
        // the instance's host wins.
        if (serverHost == null)
            serverHost = DonateServiceUtils.getDefaultServerHost();
        return serverHost;
    }

    /**
     * Opens a new storage adapter per call and converts each stored record to its public
     * TransactionInfo; an empty store gives an empty list, not null.
     */
    private List<TransactionInfo> getTransactions(boolean onlyWithMoneyCharged, boolean onlyUnconfirmed) {
        TransactionStorageDbAdapter dbHelper = new TransactionStorageDbAdapter(context);

        List<TransactionInfo> transactionInfoList = new ArrayList<TransactionInfo>();
        for (TransactionRecordInfo transactionRecordInfo : dbHelper.getTransactions(onlyWithMoneyCharged,
                onlyUnconfirmed)) {
            transactionInfoList.add(transactionRecordInfo.getTransactionInfo());
        }
        return transactionInfoList;
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    /**
     * Order matters: the listener is stored before diagnostics, and the billing manager is built
     * only once per instance even if init were repeated.
     */
    private void init(PurchaseListener listener, Context context) throws PurchaseException {
        this.listener = listener;
        SelfDiagnostician.selfDiagnostic(context, getClass().getClassLoader());

        this.context = context;
        donateServiceUtils = new DonateServiceUtils(context);

        if (googleInAppBillingManagerV3 == null) {
            googleInAppBillingManagerV3 = new GoogleInAppBillingManagerV3(context, listener);
        }

        // Rewrites the static serverHost for all callers, including code that read it through
        // getServerHost before.
        serverHost = new DonateServiceUtils(context).getServerHost();
        if (!MonetizationConfiguration.unitTestMode) {
            // start synchronization with monetization server  
            new AsyncHttpSynchronizer(context);
        }
    }

    /**
     * Same as warnLog with a throwable, but with no stack trace attached.
     */
    public static void warnLog(Context context, String errorMessage) {
        warnLog(context, errorMessage, null);
    }

    /**
     * Unlike errorLog, this leaves hasErrors untouched, but still throws in unit test mode.
     */
    public static void warnLog(Context context, String errorMessage, Throwable t) {
        if (t != null) {
            Log.w(TAG, errorMessage, t);
        } else {
            Log.w(TAG, errorMessage);
        }
        if (MonetizationConfiguration.unitTestMode) {
            throw new RuntimeException("Monetization.warnLog called with message: " + errorMessage, t);
        }
    }

    /**
     * AmazonPay is not supported; always throws.
     * @throws PurchaseException always, with METHOD_IS_NOT_SUPPORTED
     */
    public String amazonPay(String description, String currency,
                            String amazonPayAccountEmail) throws PurchaseException {
        throw new PurchaseException(ErrorCode.METHOD_IS_NOT_SUPPORTED, "This method is not supported");
    }

    /**
     * Any failure (unparseable or null content, missing "result") is logged and swallowed, leaving
     * paymentStatus empty so the method returns false rather than throwing.
     */
    public boolean checkTransaction(String transactionId) throws PurchaseException {
        // transactionId is used as event_id
        String url = donateServiceUtils.getServerHost() + "/api1/billing/get_payment_status?event_id=" + transactionId;
        String content = new HttpAdapter().readHttpContent(url);
        String paymentStatus = "";
        try {
            JSONObject data = new JSONObject(content);
            paymentStatus = data.getString("result").toString();
        } catch (JSONException e) {
            Log.e(TAG, "checkTransaction exception: " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "checkTransaction exception: " + e.toString());
        }
        // Case-insensitive: "CONFIRMED" and "confirmed" both count; any other status, including
        // empty, is false.
        return paymentStatus.toLowerCase().equals("confirmed");
    }

    /**
     * Unlike checkTransaction, a null response becomes NO_INTERNET_CONNECTION and parse errors
     * become UNDEFINED, so false here means the server answered with a non-confirmed status.
     */
    public boolean checkTransactionByMetaInfo(String metaInfo) throws PurchaseException {
        String url = donateServiceUtils.getServerHost() + "/api1/billing/get_payment_status_by_meta_info?meta_info=" +
                URLEncoder.encode(metaInfo);
        
        // The account name is appended without URL encoding, unlike metaInfo above.
        url = url + "&android_account=" + donateServiceUtils.getPrimaryAccountName("");
        String content = new HttpAdapter().readHttpContent(url);
        if (content == null) {
            throw new PurchaseException(ErrorCode.NO_INTERNET_CONNECTION,
                    "Unable to connect to monetization server to receive transaction information. " +
                            "Meta info: " + metaInfo);
        }
        String paymentStatus;
        try {
            JSONObject data = new JSONObject(content);
            paymentStatus = data.getString("result").toString();
        } catch (JSONException e) {
            Log.e(TAG, "checkTransaction exception: " + e.toString());
            throw new PurchaseException(ErrorCode.UNDEFINED, e.toString());
        } catch (Exception e) {
            Log.e(TAG, "checkTransaction exception: " + e.toString());
            throw new PurchaseException(ErrorCode.UNDEFINED, e.toString());
        }
        return paymentStatus.toLowerCase().equals("confirmed");
    }

    public boolean checkTransactionLocallyByMetaInfo(String metaInfo) {
        throw new RuntimeException("This method is not supported");
    }

    /**
     * Sets both "informed" flags at once, so the transaction leaves both the lost-confirmation and
     * lost-money-charged lists; returns false if the id is not stored.
     */
    public boolean confirmTransaction(String transactionId) {
        boolean isTransactionInformed = false;

        TransactionStorageDbAdapter transactionStorage = new TransactionStorageDbAdapter(context);
        TransactionRecordInfo transactionRecordInfo = transactionStorage.findByTransactionId(transactionId);
        if (transactionRecordInfo != null) {
            transactionStorage.updateProperty(transactionRecordInfo.getId(),
                    "android_application_informed_about_money_charged", true);
            transactionStorage.updateProperty(transactionRecordInfo.getId(),
                    "android_application_informed_about_confirmation", true);
            isTransactionInformed = true;
        }

        return isTransactionInformed;
    }

    public Tariff findNearestTariff(String currency, Integer amount) {
        throw new RuntimeException("This method is not supported");
    }

    public Tariff findNearestTariffWithRate(String currency, Integer amount, Integer millisAccuracy, Integer percentsAccuracy) {
        throw new RuntimeException("This method is not supported");
    }

    /**
     * Returns a tariff only if the payment method is PAYMENT_METHOD2 or PAYMENT_METHOD1 and the
     * tariff lists that method as enabled; a null method or any other method always yields null.
     */
    public SuperTariff findSuperTariff(String tariffId,PaymentMethod paymentMethod) throws PurchaseException {
        DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(context);

        try {
            SuperTariff superTariff = donateDatabaseHelper.findSuperTariff(tariffId);
            if (paymentMethod != null && paymentMethod.equals(PaymentMethod.PAYMENT_METHOD2)) {
                    if (superTariff != null && superTariff.isPaymentMethodEnabled(paymentMethod)) {
                        return superTariff;
                    }
                    return null;
            }
            if (paymentMethod != null && paymentMethod.equals(PaymentMethod.PAYMENT_METHOD1) && superTariff != null) {
                if (!superTariff.isPaymentMethodEnabled(paymentMethod))
                    return null;
                return superTariff;
            }
            return null;
        } finally {
            // The helper is closed on every return path, including the early returns above.
            donateDatabaseHelper.close();
        }
    }

    /**
     * Returns the stored tariff whatever its enabled payment methods, or whatever the helper
     * returns when the id is unknown.
     */
    public SuperTariff findTariff(String tariffId) {
        DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(context);

        try {
            return donateDatabaseHelper.findSuperTariff(tariffId);
        } finally {
            donateDatabaseHelper.close();
        }
    }

    public SuperTariff findTariffByGoogleId(String googleId) {
        DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(context);

        try {
            return donateDatabaseHelper.findSuperTariffByGoogleId(googleId);
        } finally {
            donateDatabaseHelper.close();
        }
    }

    public List<TransactionInfo> getAllTransactions() {
        return getTransactions(false, false);
    }

    /**
     * @return set of available payment methods
     */
    public Set<PaymentMethod> getAvailablePaymentMethods() throws PurchaseException {
        // Only PAYMENT_METHOD2 can ever appear; the set is empty when Google billing is
        // unavailable or disabled by configuration.
        Set<PaymentMethod> paymentMethods = new HashSet<PaymentMethod>();
        if (isPaymentMethodAvailable(PaymentMethod.PAYMENT_METHOD2)) {
            paymentMethods.add(PaymentMethod.PAYMENT_METHOD2);
        }
        return paymentMethods;
    }

    /**
     * Flags are (onlyWithMoneyCharged=false, onlyUnconfirmed=true).
     */
    public List<TransactionInfo> getLostConfirmations() {
        return getTransactions(false, true);
    }

    /**
     * Flags are (onlyWithMoneyCharged=true, onlyUnconfirmed=false).
     */
    public List<TransactionInfo> getLostMoneyCharged() {
        return getTransactions(true, false);
    }

    /**
     * Initiate Google In-App payment for current transaction without description.
     *
     * @param tariffId id of supertariff
     * @param eventId  - event id, assigned to current transaction
     * @return "" if the purchase request was sent, "failed" otherwise
     * @throws PurchaseException
     * @deprecated "Use this method {@link Monetization#googleInAppPay(String, String, String)}"
     */
    public
    @Deprecated
    String googleAppInPay(String tariffId, String eventId) throws PurchaseException {
        return googleAppInPay(tariffId, null, eventId);
    }

    /**
     * Initiate Google In-App payment for current transaction.
     *
     * @param tariffId    id of supertariff
     * @param description - optional text
     * @param eventId     - event id, assigned to current transaction
     * @return "" if the purchase request was sent, "failed" otherwise
     * @throws PurchaseException
     * @deprecated "Use this method {@link Monetization#googleInAppPay(String, String, String)}"
     */
    public
    @Deprecated
    String googleAppInPay(String tariffId, String description, String eventId)
            throws PurchaseException {
        return googleInAppPay(tariffId, description, eventId, null);
    }

    /**
     * Initiate Google In-App payment for current transaction.
     *
     * @param tariffId    id of supertariff
     * @param description - optional text
     * @param eventId     - event id, assigned to current transaction
     * @return "" if the purchase request was sent, "failed" otherwise
     * @throws PurchaseException
     * @deprecated "Use this method {@link Monetization#googleInAppPay(String, String, String, Activity)}"
     * instead
     */
    public
    @Deprecated
    String googleAppInPay(String tariffId, String description, String eventId, Activity activity)
            throws PurchaseException {
        return googleInAppPay(tariffId, description, eventId, activity);
    }

    /**
     * Initiate In-App Payment for current transaction.
     *
     * @param tariffId    id of supertariff
     * @param description - optional text
     * @param eventId     - event id, assigned to current transaction. You should use same value in a #checkTransaction method
     * @return "" if the purchase request was sent, "failed" otherwise
     * @throws PurchaseException
     */
    public String googleInAppPay(String tariffId, String description, String eventId) throws PurchaseException {
        return googleInAppPay(tariffId, description, eventId, null);
    }

    /**
     * Registers this instance with GoogleActivitySupport first so the billing activity can reach
     * it, then checks billing and connectivity before any request is sent.
     */
    public String googleInAppPay(String tariffId, String description, String eventId, Activity activity)
            throws PurchaseException {
        GoogleActivitySupport.setMonetization(this);
        if (!googleInAppBillingManagerV3.isBillingAvailable(context)) {
            throw new PurchaseException(ErrorCode.GOOGLE_IS_NOT_AVAILABLE,
                    "Google In-App payment method is not available");
        }
        checkInternetConnection(PaymentMethod.PAYMENT_METHOD2);

        try {
            return googleInAppBillingManagerV3.requestPurchase(tariffId, description, eventId, activity) ?
                    "" : "failed";
        } catch (NullPointerException e) {
            Log.e(TAG, "NPE. Perhaps you do not accept license. This is a bug in google market", e);
            PurchaseException purchaseException =
                    new PurchaseException(ErrorCode.MARKET_LICENSE_IS_NOT_ACCEPTED,
                            "Perhaps you do not accept licence. This is a bug in google market");
            purchaseException.initCause(e);
            throw purchaseException;
        }
    }

    public boolean hasTariffs() {
        throw new RuntimeException("This method is not supported");
    }

    /**
     * True only for PAYMENT_METHOD2 when billing is available and marketUnavailable is not set; a
     * null method gives false.
     */
    public boolean isPaymentMethodAvailable(PaymentMethod paymentMethod) throws PurchaseException {
        return PaymentMethod.PAYMENT_METHOD2.equals(paymentMethod)
                && googleInAppBillingManagerV3.isBillingAvailable(context) && (!MonetizationConfiguration.marketUnavailable);
    }

    /**
     * Always throws whatever the arguments; only the message differs between PAYMENT_METHOD1 and
     * other methods.
     */
    public void pay(SuperTariff superTariff, PaymentMethod paymentMethod, String description,
                    Activity activity) throws PurchaseException {
        if (PaymentMethod.PAYMENT_METHOD1.equals(paymentMethod)) {
            throw new PurchaseException("Payment method is not supported");
        } else {
            throw new PurchaseException("Used payment method is not supported now (" + paymentMethod + ")");
        }
    }

    /**
     * PayPal payment is not supported; always throws.
     * @throws PurchaseException always, with METHOD_IS_NOT_SUPPORTED
     */
    public String payPalPay(int amount, String currency, String description, String eventId,
                            String paypalAccountEmail) throws PurchaseException {
        throw new PurchaseException(ErrorCode.METHOD_IS_NOT_SUPPORTED, "This method is not supported");
    }

    /**
     * Mark all transactions as where application not informed about result of this transaction as new (remove flag about informed)
     */
    public void resetAllConfirmations() {
        // Clears the informed flags in storage so stored transactions are reported again by the
        // lost-transaction lists.
        TransactionStorageDbAdapter transactionStorage = new TransactionStorageDbAdapter(context);
        transactionStorage.resetAllConfirmations();
    }

    /**
     * Samsung In-App payment is not supported; always throws.
     * @throws PurchaseException always, with METHOD_IS_NOT_SUPPORTED
     */
    public String samsungInAppPay(String appId, String eventId, String description, String email, Activity activity) throws PurchaseException {
        throw new PurchaseException(ErrorCode.METHOD_IS_NOT_SUPPORTED, "This method is not supported");
    }

    /**
     * SMS payment is not supported; always throws.
     * @throws PurchaseException always, with METHOD_IS_NOT_SUPPORTED
     */
    public
    @Deprecated
    String smsPay(String serviceNumber, Integer eventId, String metaInfo) throws PurchaseException {
        throw new PurchaseException(ErrorCode.METHOD_IS_NOT_SUPPORTED, "This method is not supported");
    }

    /**
     * SMS payment is not supported; always throws.
     * @throws PurchaseException always, with METHOD_IS_NOT_SUPPORTED
     */
    public
    String smsPay(String serviceNumber, Integer eventId, String metaInfo, String prefix) throws PurchaseException {
        throw new PurchaseException(ErrorCode.METHOD_IS_NOT_SUPPORTED, "This method is not supported");
    }

    /**
     * This method disables callbacks on completion of current transaction, but method does not interrupt current transaction.
     * @param listener listener to unregister
     * @return result reported by the billing manager
     */
    public boolean unregisterListener(PurchaseListener listener) {
        Log.i(TAG, "unregisterListener called, your application will be not receive future events for current transaction");
        return googleInAppBillingManagerV3.unregisterListener(listener);
    }
}
