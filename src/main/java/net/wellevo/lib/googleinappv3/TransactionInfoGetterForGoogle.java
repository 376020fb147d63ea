/*
 * Reports a Google Play purchase to the monetization server and acts on the server's reply.
 * prepare() builds the request URL from the purchase's signed JSON, its signature, the promotion
 * id, the account name and an optional product name, and doOneStep() sends it through
 * tryToInformServer. A "confirmed" reply consumes the purchase, records that the server was
 * informed and tells BillingService of the success. Other replies may queue the same URL for a
 * later retry. onTimeout() tells BillingService that no confirmation could be received.
 */
package net.wellevo.lib.googleinappv3;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.BillingService;
import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PaymentState;
import net.wellevo.lib.asynchttptask.AsyncHttpTaskManager;
import net.wellevo.lib.base64.Base64;
import net.wellevo.lib.exception.PurchaseConfigurationException;

public class TransactionInfoGetterForGoogle extends TransactionInfoGetter {
	/**
	 * Stays null until prepare() runs, and doOneStep() passes it on unchanged, so prepare() must
	 * run first.
	 */
	String url;
	String promotionId;
	Purchase purchase;
	
	
	
	/**
	 * The promotion id is read once here; if reading it throws PurchaseConfigurationException, no
	 * getter is created.
	 */
	public TransactionInfoGetterForGoogle(Context context, Purchase purchase) throws PurchaseConfigurationException {
		super(context, purchase.getOrderId());
		this.purchase = purchase;
		DonateServiceUtils utils = new DonateServiceUtils(context);
		promotionId = utils.getPromotionId();
	}

	
	private boolean tryToInformServer(String url) {
		
		Intent intent = new Intent("wellevo.NOTIFIED_SDK_SERVER");
		intent.setClass(getContext(), BillingService.class);
		
		try {
			
			// -1 marks a purchase with no storage record id; the retry branches below use the same
			// convention.
			int tsrID = -1;
			if (purchase.getTransactionStorageRecordId() != null){
				tsrID = purchase.getTransactionStorageRecordId().intValue();
			}
			// If the direct call throws, output stays null, matches none of the replies below and
			// falls into the final retry branch.
			String output = null;
			try {
				output = AsyncHttpTaskManager.getInstance(getContext()).getUrlDirectrly(getContext(), url, getClassToNotify(), (int)tsrID, startDelayForHttpTasks);
			} catch (Exception e) {
				Log.w("MONETIZATION", "tryToInformServer (google) error: " + e.toString());
			}
			BillingManagerHelper billingManagerHelper = new BillingManagerHelper(getContext(), getPaymentMethod());
			
			// The replies are compared with their JSON double quotes included, so the body must be
			// the quoted string, not the bare word.
			if ("\"confirmed\"".equals(output)) {
				// Report to Google Play that the item was delivered to user.
				GoogleTransactionConsumer consumer = new GoogleTransactionConsumer(getContext(), purchase);
				// This is the only branch that returns true: it consumes, stores both informed
				// flags as true and starts BillingService with the purchase.
				consumer.consume();
				intent.putExtra("paymentState", PaymentState.PURCHASE_CONFIRMED.ordinal());
				intent.putExtra("successful", true);
				billingManagerHelper.setServerInformed(this.purchase.getOrderId(), true, true);
				intent.putExtra("purchase", purchase);
				getContext().startService(intent);
				return true;
			} else if ("\"fraud\"".equals(output)) {
				intent.putExtra("false", true); 
				intent.putExtra("paymentState", PaymentState.FAILED);
				intent.putExtra("description", "FRAUD");
			} else if ("\"unavailable_app_server\"".equals(output)) {
				intent.putExtra("paymentState", PaymentState.UNABLE_TO_RECEIVE_CONFIRM.ordinal());
				intent.putExtra("false", true); 
				intent.putExtra("description", "Invalid server answer: " + output);
				int transactionStorageRecordId = -1;
				if (this.purchase.getTransactionStorageRecordId() != null) {
					transactionStorageRecordId = this.purchase.getTransactionStorageRecordId().intValue();
				}
				AsyncHttpTaskManager.getInstance(getContext()).addAsyncTask(getContext(), url, transactionStorageRecordId, getClassToNotify(), startDelayForHttpTasks);				
				billingManagerHelper.setServerInformed(this.purchase.getOrderId(), true, false);
			} else {
				int transactionStorageRecordId = -1;
				if (this.purchase.getTransactionStorageRecordId() != null) {
					transactionStorageRecordId = this.purchase.getTransactionStorageRecordId().intValue();
				}
				AsyncHttpTaskManager.getInstance(getContext()).addAsyncTask(getContext(), url, transactionStorageRecordId, getClassToNotify(), startDelayForHttpTasks);
			}
		} catch (Exception e) {
			// Failures from consuming, queuing or storing land here, and the method then returns
			// false.
			Monetization.errorLog(getContext(), "ServerConfirmationThread error: " + e, e);
		}
		return false;
	}

	
	@Override
	protected boolean doOneStep() {
		return tryToInformServer(this.url);
	}


	@Override
	public Class getClassToNotify() {
		return GoogleInAppBillingManagerV3.class;
	}


	@Override
	public PaymentMethod getPaymentMethod() {
        return PaymentMethod.PAYMENT_METHOD2;
	}


	@Override
	protected void onTimeout() {
		Intent intent = new Intent("wellevo.NOTIFIED_SDK_SERVER");
		intent.setClass(getContext(), BillingService.class);
		intent.putExtra("purchase", purchase);
		intent.putExtra("paymentState", PaymentState.UNABLE_TO_RECEIVE_CONFIRM.ordinal());
		getContext().startService(intent);
	}


	@Override
	protected void prepare() {
		DonateServiceUtils billingManagerHelper = new DonateServiceUtils(getContext());
		String signed_data = Base64.encode(purchase.mOriginalJson.getBytes());
		String signature = Base64.encode(purchase.getSignature().getBytes());
		String androidAccount = billingManagerHelper.getPrimaryAccountName("");
		Log.i("MONETIZATION", "purchase.mOriginalJson=" + purchase.mOriginalJson);
		url = Monetization.getServerHost() + "/api1/notifier/in_app_notification?transaction_id=" + purchase.getOrderId() + "&signature=" + signature + "&signed_data=" + signed_data + "&promotion_id=" + promotionId + "&android_account=" + androidAccount;
		// The product name comes from a shared static field and is added only when it is non-null
		// and not blank.
		if (GoogleActivitySupport.productName != null && GoogleActivitySupport.productName.trim().length() > 0){
			String encoded = Base64.encode(GoogleActivitySupport.productName.getBytes());
			url += "&product_name=" + encoded;
		}
	}

	
}
