/*
 * Stand-in for the Google Play app's in-app billing service (API 3): the binder the app gets for
 * com.android.vending.billing.InAppBillingService.BIND (registered by the test harness). It is
 * unpaid as it starts: getBuyIntent hands no BUY_INTENT and nothing is owned. Only a test's own call
 * to sell() lets it sell; then getBuyIntent hands the buy screen, whose answer (what the Play purchase
 * screen returns when the user pays) carries the purchase data signed (SHA1withRSA) with this
 * stand-in's key. The billing server stand-in (BillingServer) verifies that signature. An item paid
 * stays owned (getPurchases) until it is consumed.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBilling extends IInAppBillingService.Stub {

	/** The key, JVM-wide (each Robolectric sandbox loads this class again); the billing server reads the public one. */
	static final String PUBLIC_KEY = "standin.play.publicKey";
	private static final String PRIVATE_KEY = "standin.play.privateKey";
	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private boolean mSelling;
	private Intent mScreen;
	/** purchase token -> {sku, purchase data, signature} */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	public PlayBilling(Context context) {
		mContext = context;
	}

	/** A test's own call: from now on the stand-in sells. */
	public synchronized void sell() {
		mSelling = true;
	}

	/**
	 * The user pays on the buy screen last handed out: the item is owned from now on.
	 *
	 * @return the answer of the buy screen
	 */
	public synchronized Intent pay() {
		Intent answer = new Intent(mScreen);
		mScreen = null;
		try {
			JSONObject purchase = new JSONObject(answer.getStringExtra("INAPP_PURCHASE_DATA"));
			mOwned.put(purchase.getString("purchaseToken"), new String[] {purchase.getString("productId"),
					answer.getStringExtra("INAPP_PURCHASE_DATA"), answer.getStringExtra("INAPP_DATA_SIGNATURE")});
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return answer;
	}

	/** The key pair, made once per JVM; System properties hold it as text (X.509 / PKCS#8, Base64). */
	static KeyPair keys() {
		synchronized (System.getProperties()) {
			try {
				KeyFactory factory = KeyFactory.getInstance("RSA");
				if (System.getProperty(PUBLIC_KEY) == null) {
					KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
					generator.initialize(2048);
					KeyPair keys = generator.generateKeyPair();
					System.setProperty(PRIVATE_KEY, Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
					System.setProperty(PUBLIC_KEY, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
				}
				return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(
						Base64.getDecoder().decode(System.getProperty(PUBLIC_KEY)))),
						factory.generatePrivate(new PKCS8EncodedKeySpec(
								Base64.getDecoder().decode(System.getProperty(PRIVATE_KEY)))));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle result = new Bundle();
		if (!mSelling || apiVersion != 3 || !"inapp".equals(type)) {
			result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return result;
		}
		for (String[] owned : mOwned.values()) {
			if (owned[0].equals(sku)) {
				result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
				return result;
			}
		}
		try {
			JSONObject purchase = new JSONObject();
			purchase.put("orderId", "GPA.standin." + UUID.randomUUID());
			purchase.put("packageName", packageName);
			purchase.put("productId", sku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", developerPayload == null ? "" : developerPayload);
			purchase.put("purchaseToken", UUID.randomUUID().toString());
			String data = purchase.toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys().getPrivate());
			signer.update(data.getBytes(StandardCharsets.UTF_8));
			mScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
					.putExtra("RESPONSE_CODE", OK)
					.putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signer.sign()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		result.putInt("RESPONSE_CODE", OK);
		result.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(mContext, 0, mScreen, PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			skus.add(owned[0]);
			data.add(owned[1]);
			signatures.add(owned[2]);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
