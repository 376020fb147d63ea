/*
 * Stand-in for the billing library's server (billing-pro.net, /api1/...), a service of the local
 * stand-in server. in_app_notification verifies the purchase as the real server does: the purchase
 * data must carry a valid SHA1withRSA signature of the Google Play stand-in's key (PlayBilling), be
 * purchased (purchaseState 0) and name the transaction; then it is recorded and answered "confirmed",
 * anything else "fraud". The payment status calls and the transaction list answer from those
 * records. The tariffs are a file (stubs/content/billing-pro.net/api1/super_tariff/get_super_tariffs).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingServer implements StandInServer.Service {

	private static final String HOST = "billing-pro.net";

	/** confirmed order id -> {account, sku, developer payload, event date} */
	private final Map<String, String[]> mConfirmed = new ConcurrentHashMap<String, String[]>();

	@Override
	public boolean handle(HttpExchange ex, String host, String path) throws IOException {
		if (!HOST.equals(host)) {
			return false;
		}
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String body;
		try {
			if (path.equals("/api1/notifier/in_app_notification")) {
				body = notification(query);
			} else if (path.equals("/api1/transaction_list/get_transactions")) {
				body = transactions(query.get("account"));
			} else if (path.equals("/api1/billing/get_payment_status")) {
				body = status(mConfirmed.containsKey(value(query, "event_id")));
			} else if (path.equals("/api1/billing/get_payment_status_by_meta_info")) {
				body = status(paidByMetaInfo(URLDecoder.decode(value(query, "meta_info"), "UTF-8"),
						value(query, "android_account")));
			} else {
				return false;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		return true;
	}

	/** The library sends its values as they are (Base64 included): only "&" and "=" split them. */
	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return query;
	}

	private static String value(Map<String, String> query, String name) {
		String value = query.get(name);
		return value == null ? "" : value;
	}

	private String notification(Map<String, String> query) throws JSONException, UnsupportedEncodingException {
		String orderId = value(query, "transaction_id");
		String data;
		try {
			data = new String(Base64.getDecoder().decode(value(query, "signed_data")), StandardCharsets.UTF_8);
			String signature = new String(Base64.getDecoder().decode(value(query, "signature")),
					StandardCharsets.UTF_8);
			String publicKey = System.getProperty(PlayBilling.PUBLIC_KEY);
			if (publicKey == null) {
				return "\"fraud\"";
			}
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			if (!verifier.verify(Base64.getDecoder().decode(signature))) {
				return "\"fraud\"";
			}
		} catch (Exception e) {
			return "\"fraud\"";
		}
		JSONObject purchase = new JSONObject(data);
		if (orderId.isEmpty() || !orderId.equals(purchase.optString("orderId")) || purchase.optInt("purchaseState", -1) != 0) {
			return "\"fraud\"";
		}
		if (!mConfirmed.containsKey(orderId)) {
			mConfirmed.put(orderId, new String[] {value(query, "android_account"), purchase.optString("productId"),
					purchase.optString("developerPayload"),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(purchase.optLong("purchaseTime")))});
		}
		return "\"confirmed\"";
	}

	/** The confirmed purchases of a Google account; without an account nothing is known. */
	private String transactions(String account) throws JSONException {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, String[]> confirmed : mConfirmed.entrySet()) {
			String[] record = confirmed.getValue();
			if (account != null && !account.isEmpty() && account.equals(record[0])) {
				list.put(new JSONObject().put("transaction_id", confirmed.getKey()).put("payment_method", 2)
						.put("product_name", record[1]).put("meta_info", record[2]).put("event_date", record[3])
						.put("app_server_informed", true));
			}
		}
		return new JSONObject().put("error", 0).put("transactions", list).toString();
	}

	private boolean paidByMetaInfo(String metaInfo, String account) {
		for (String[] record : mConfirmed.values()) {
			if (record[2].equals(metaInfo) && record[0].equals(account)) {
				return true;
			}
		}
		return false;
	}

	private static String status(boolean confirmed) throws JSONException {
		return new JSONObject().put("result", confirmed ? "confirmed" : "unpaid").toString();
	}
}
