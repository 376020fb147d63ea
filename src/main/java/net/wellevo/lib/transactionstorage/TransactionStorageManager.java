/*
 * Merges the transaction list held by the monetization server into local transaction storage.
 * restoreTransactionsFromServer runs under a lock on a string constant. On the first call in the
 * process it asks GoogleTransactionsReceiver for transactions, then fetches the server list until
 * one fetch succeeds. Each server entry with payment method 2 is either inserted as a new row or
 * sets flags on the existing row through TransactionStorageDbAdapter.
 */
package net.wellevo.lib.transactionstorage;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.HttpAdapter;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.googleinappv3.GoogleTransactionsReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionStorageManager {
	/**
	 * String literals are interned, so this lock is shared by every instance and by any code that
	 * synchronizes on the same literal.
	 */
	private static final String RESTORE_TRANSACTIONS_MUTEX = "TransactionStorageManager.RESTORE_TRANSACTIONS_MUTEX";
	/**
	 * This is static, so once set, later calls in the same process skip the server fetch; it is
	 * set only after a response with error 0 has been fully processed.
	 */
	private static boolean allTransactionsAreRestored = false;
	public static boolean needToCallGoogleForTransactionRestoring = true;
	final String URL_GET_TRANSACTION_LIST = "/api1/transaction_list/get_transactions?";
	private final Context context;
	public TransactionStorageManager(Context context) {
		super();
		this.context = context;
	}
	/**
	 * Entries whose payment_method is not 2 are ignored, and a missing key throws JSONException.
	 * New rows are stored as money charged and monetization server informed, with both Android
	 * flags false; existing rows only get flags set to true, never cleared.
	 */
	private void saveOrUpdateJsonTransactionInDb(JSONObject jsonObject) throws JSONException, ParseException{
		String transactionId = jsonObject.getString("transaction_id");
		if (jsonObject.getInt("payment_method") == 2){
			PaymentMethod paymentMethod = PaymentMethod.PAYMENT_METHOD2;
			String metaInfo = jsonObject.getString("meta_info");
			String productName = jsonObject.getString("product_name");
			String eventDate = jsonObject.getString("event_date");
			boolean applicationServerInformed = jsonObject.getBoolean("app_server_informed");
			TransactionStorageDbAdapter dbAdapter = new TransactionStorageDbAdapter(context);
			TransactionRecordInfo recordInfo = dbAdapter.findByTransactionId(transactionId);
			if (recordInfo == null){
				//insert transaction to transaction_storage
				
				Date transactionDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eventDate);
				dbAdapter.addTransactionRecord(paymentMethod, transactionId, productName, 
						metaInfo, true, true, applicationServerInformed, false, false, transactionDate);
				Log.d("MONETIZATION", "insert transaction from server with id " + transactionId);
			} else {
				//update existing transaction
				int recordId = recordInfo.getId();
				dbAdapter.monetizationServerInformed(recordId);
				if (applicationServerInformed){
					dbAdapter.applicationServerInformed(recordId);
				}
				Log.d("MONETIZATION", "updated transaction from server with id " + transactionId);
			}
		}
	}
	
	/**
	 * restore all the transactions from the monetization server
	 */
	public void restoreTransactionsFromServer(){
		synchronized (RESTORE_TRANSACTIONS_MUTEX) {
            // The flag is cleared only after getTransactions() returns without throwing.
            if (needToCallGoogleForTransactionRestoring){
            	(new GoogleTransactionsReceiver(context)).getTransactions();
            	needToCallGoogleForTransactionRestoring = false;
            }
			
			if (allTransactionsAreRestored){
				Log.d("MONETIZATION", "restoreTransactionsFromServer: already all transactions are restored in this session");
			} else {
				Log.i("MONETIZATION", "Starting restoring info from the monetization server...");
				DonateServiceUtils utils = new DonateServiceUtils(context);
				// URL_GET_TRANSACTION_LIST already ends in "?", and each parameter is added with a
				// leading "&"; the account is left out when it is null or blank.
				String url = utils.getServerHost() + URL_GET_TRANSACTION_LIST ;
				String googlePlayAccount = utils.getPrimaryAccountName(null);
				if (googlePlayAccount != null && googlePlayAccount.trim().length() > 0){
					url += "&account=" + googlePlayAccount;
				}
				try{
					url += "&promotion=" + utils.getPromotionId();
				}catch (PurchaseConfigurationException e) {
					Log.w("MONETIZATION", "updatePaymentMethods: unable to get promotion id", e);
					return;
				}
				Log.d("MONETIZATION", "restoreTransactionsFromServer: url: " + url);
				int elementCounter = 0;
				int elementsQuantity = 0;
				try {
					HttpAdapter client = new HttpAdapter();
					String response = client.readHttpContent(url);
					if (response != null){
						JSONObject json = new JSONObject(response);
						// Only an Integer 0 counts as success; a missing "error" key throws
						// JSONException, which is caught below.
						if (Integer.valueOf(0).equals(json.get("error"))){
							JSONArray jsonArray = json.getJSONArray("transactions");
							elementsQuantity = jsonArray.length();
							if (jsonArray.length() > 0){
								// If an entry throws, earlier entries stay saved and the restored
								// flag stays false, so the next call processes the whole list
								// again.
								for (int i = 0; i < jsonArray.length(); i++){
									elementCounter = i;
									saveOrUpdateJsonTransactionInDb(jsonArray.getJSONObject(i));
								}
							}
							allTransactionsAreRestored = true;
						}
					}
					
				} catch (Exception e) {
					// elementCounter and elementsQuantity give the failing position, for example
					// "for i=3 of 10".
					Monetization.errorLog(context, "restoreTransactionsFromServer exception: " + e.toString() + " for i=" + elementCounter + " of " + elementsQuantity, e);
				}
				Log.i("MONETIZATION", "restoreTransactionsFromServer completed");
			}
		}
	}
	
}
