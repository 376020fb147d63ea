/*
 * Records purchase transactions in local storage for one payment method and updates their flags,
 * addressing a record either by the store's order id or by its local record id. Each method opens
 * its own TransactionStorageDbAdapter, looks the record up where needed, and writes the change. A
 * lookup that finds no record is reported through Monetization.errorLog and the method returns
 * normally. The order-id methods only act on a record that saveTransactionToDatabase has already
 * stored.
 */
package net.wellevo.lib;

import android.content.Context;
import android.util.Log;

import net.wellevo.lib.transactionstorage.TransactionRecordInfo;
import net.wellevo.lib.transactionstorage.TransactionStorageDbAdapter;

/**
 * Billing manager for store access.
 *
 */
public class BillingManagerHelper {


    private Context context;
    /**
     * Passed to addTransactionRecord for new records and included in error messages.
     */
    private PaymentMethod paymentMethod;

    public BillingManagerHelper(Context context, PaymentMethod paymentMethod) {
        this.context = context;
        this.paymentMethod = paymentMethod;
    }

    /**
     * Returns the id of an existing record found by this order id without writing anything, so a
     * repeated call does not add a second record. Otherwise it adds a record with all five flags
     * false and a null last argument, and returns the new id.
     */
    public Long saveTransactionToDatabase(String orderId, String packageName, String developerPayload) {
        Log.d("MONETIZATION", "saveTransactionToDatabase for " + orderId);
        TransactionStorageDbAdapter currentTransactionRecord = new TransactionStorageDbAdapter(context);
        TransactionRecordInfo transactionRecord = currentTransactionRecord.findByTransactionId(orderId);
        if (transactionRecord != null) {
            return Long.valueOf(transactionRecord.getId());
        } else {
            long id = currentTransactionRecord.addTransactionRecord(paymentMethod, orderId, developerPayload, packageName, false, false, false, false, false, null);
            return id;
        }
    }

    /**
     * Sets both informed flags on the record with this local id; a null id is only logged and
     * nothing is written.
     */
    public void setApplicationInformed(Integer id, boolean monetizationInformed, boolean applicationInformed) {
        TransactionStorageDbAdapter currentTransactionRecord = new TransactionStorageDbAdapter(context);
        if (id != null) {
            currentTransactionRecord.androidApplicationInformed(id, monetizationInformed, applicationInformed);
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setApplicationInformed: record with id " + id + " not found");
        }
    }

    /**
     * Same update as the id overload, but it first resolves the order id to a record; an unknown
     * order id is logged together with the payment method.
     */
    public void setApplicationInformed(String orderId, boolean monetizationInformed, boolean applicationInformed) {
        TransactionStorageDbAdapter currentTransactionRecord = new TransactionStorageDbAdapter(context);
        TransactionRecordInfo transactionRecord = currentTransactionRecord.findByTransactionId(orderId);
        if (transactionRecord != null) {
            currentTransactionRecord.androidApplicationInformed(transactionRecord.getId(), monetizationInformed, applicationInformed);
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setApplicationInformed for " + paymentMethod + ": record with transactionId " + orderId + " not found");
        }
    }

    /**
     * Returns true only when the record was already marked as charged, which lets a caller spot a
     * repeat. When the flag is set now, or no record exists, it returns false, so false alone does
     * not tell those two cases apart; the missing case is logged.
     */
    public boolean setMoneyCharged(String orderId) {
        TransactionStorageDbAdapter currentTransactionRecord = new TransactionStorageDbAdapter(context);
        TransactionRecordInfo transactionRecord = currentTransactionRecord.findByTransactionId(orderId);
        if (transactionRecord != null) {
            if (transactionRecord.getTransactionInfo().isMoneyCharged()) {
                return true;
            }
            currentTransactionRecord.setMoneyCharged(transactionRecord.getId());
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setMoneyCharged for " + paymentMethod + ": record with transactionId " + orderId + " not found");
            return false;
        }
        return false;
    }

    public void setServerInformed(Integer id, boolean monetizationServerInformed, boolean applicationServerInformed) {
        TransactionStorageDbAdapter currentTransactionRecord = new TransactionStorageDbAdapter(context);
        if (id != null) {
            // Each flag that is true triggers its own update; a false flag causes no call for that
            // field.
            if (monetizationServerInformed) {
                currentTransactionRecord.monetizationServerInformed(id);
            }
            if (applicationServerInformed) {
                currentTransactionRecord.applicationServerInformed(id);
            }
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setServerInformed: record with id " + id + " not found");
        }
    }


    /**
     * Resolves the order id to the local record id and delegates to the Integer overload.
     */
    public void setServerInformed(String orderId, boolean monetizationServerInformed, boolean applicationServerInformed) {
        TransactionStorageDbAdapter currentTransactionRecord = new TransactionStorageDbAdapter(context);
        TransactionRecordInfo transactionRecord = currentTransactionRecord.findByTransactionId(orderId);
        if (transactionRecord != null) {
            setServerInformed(transactionRecord.getId(), monetizationServerInformed, applicationServerInformed);
        } else {
            Monetization.errorLog(context, "InAppBillingManagerImpl.setServerInformed: record with order id " + orderId + " not found");
        }
    }

}
