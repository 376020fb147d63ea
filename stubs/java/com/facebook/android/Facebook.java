package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK's Facebook class (closed SDK; Facebook's sign-in service is
 * not rebuilt). Only the members the app calls, with the app's own DialogListener names. It talks to
 * the local stand-in server (stubs/hosts sends the Facebook hosts there):
 * <ul>
 * <li>authorize plays the SDK's web sign-in dialog: it opens the OAuth dialog URL on m.facebook.com
 * and follows its redirect to fbconnect://success; an access_token there completes the sign-in, an
 * "access_denied" error is a cancel, another error a FacebookError, a page that does not load (also
 * no network on the device) a DialogError. The listener is told on the main thread. The person at
 * the dialog signs in, unless the System property {@code standin.facebook.dialog} is "cancel": then
 * they close the dialog.</li>
 * <li>request sends the Graph request to graph.facebook.com (multipart/form-data when a value is a
 * byte[]) and returns the server's JSON.</li>
 * <li>logout expires the session on api.facebook.com and forgets the token.</li>
 * </ul>
 */
public class Facebook {

	public interface DialogListener {
		void onLoginComplete(Bundle values);

		void onFacebookLoginError(FacebookError e);

		void onLoginError(DialogError e);

		void onLoginCancel();
	}

	static final String DIALOG_URL = "https://m.facebook.com/dialog/oauth";
	static final String GRAPH_URL = "https://graph.facebook.com/";
	static final String RESTSERVER_URL = "https://api.facebook.com/method/";
	static final String REDIRECT_URI = "fbconnect://success";
	/** System property: "cancel" makes the person at the sign-in dialog close it. */
	public static final String DIALOG_ANSWER = "standin.facebook.dialog";

	private final String mAppId;
	private volatile String mAccessToken;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(final Activity activity, final String[] permissions, int activityCode,
			final DialogListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		final String url = DIALOG_URL + "?" + encode(params("client_id", mAppId, "redirect_uri", REDIRECT_URI,
				"type", "user_agent", "display", "touch", "scope", TextUtils.join(",", permissions)));
		if ("cancel".equals(System.getProperty(DIALOG_ANSWER))) {
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onLoginCancel();
				}
			});
			return;
		}
		final boolean online = isOnline(activity);
		new Thread("FbDialog") {
			@Override
			public void run() {
				String redirect = null;
				String failure = "net::ERR_INTERNET_DISCONNECTED";
				if (online) {
					try {
						HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
						c.setInstanceFollowRedirects(false);
						redirect = c.getHeaderField("Location");
						failure = "HTTP " + c.getResponseCode();
						c.disconnect();
					} catch (IOException e) {
						failure = e.toString();
					}
				}
				final String location = redirect;
				final String message = failure;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (location == null || !location.startsWith(REDIRECT_URI)) {
							listener.onLoginError(new DialogError(message + " loading " + url));
							return;
						}
						Uri uri = Uri.parse(location.replace('#', '?'));
						String error = uri.getQueryParameter("error");
						if (error == null) {
							Bundle values = new Bundle();
							for (String name : uri.getQueryParameterNames()) {
								values.putString(name, uri.getQueryParameter(name));
							}
							mAccessToken = values.getString("access_token");
							listener.onLoginComplete(values);
						} else if ("access_denied".equals(error)) {
							listener.onLoginCancel();
						} else {
							listener.onFacebookLoginError(new FacebookError(error));
						}
					}
				});
			}
		}.start();
	}

	public String request(String graphPath, Bundle params, String httpMethod)
			throws MalformedURLException, IOException {
		Bundle all = new Bundle(params);
		all.putString("format", "json");
		if (mAccessToken != null && !all.containsKey("access_token")) {
			all.putString("access_token", mAccessToken);
		}
		return send(GRAPH_URL + graphPath, all, httpMethod);
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		String token = mAccessToken;
		mAccessToken = null;
		if (token == null) {
			return "true";
		}
		return send(RESTSERVER_URL + "auth.expireSession", params("access_token", token, "format", "json"), "POST");
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/** The error message of a JSON answer, null when it is no error. */
	static String errorOf(String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("error")) {
				JSONObject error = json.optJSONObject("error");
				return error != null ? error.optString("message", error.toString()) : json.getString("error");
			}
			return json.has("error_code") ? json.optString("error_msg", "error") : null;
		} catch (JSONException e) {
			return null;
		}
	}

	private static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static Bundle params(String... pairs) {
		Bundle b = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) {
			b.putString(pairs[i], pairs[i + 1]);
		}
		return b;
	}

	private static String encode(Bundle params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value instanceof String) {
					sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
							.append('=').append(URLEncoder.encode((String) value, "UTF-8"));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/** GET with a query, POST as a form, or multipart/form-data when a value is a byte[]. */
	private static String send(String url, Bundle params, String method) throws IOException {
		boolean post = "POST".equals(method);
		boolean multipart = false;
		for (String key : params.keySet()) {
			multipart |= params.get(key) instanceof byte[];
		}
		HttpURLConnection c = (HttpURLConnection) new URL(post ? url : url + "?" + encode(params)).openConnection();
		c.setRequestMethod(method);
		if (post) {
			c.setDoOutput(true);
			String boundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
			c.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
					: "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			if (multipart) {
				for (String key : params.keySet()) {
					Object value = params.get(key);
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\""
							+ (value instanceof byte[] ? "; filename=\"" + key + "\"\r\nContent-Type: "
									+ "application/octet-stream" : "") + "\r\n\r\n").getBytes("UTF-8"));
					out.write(value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes("UTF-8"));
					out.write("\r\n".getBytes("UTF-8"));
				}
				out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			} else {
				out.write(encode(params).getBytes("UTF-8"));
			}
			out.close();
		}
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
		}
		return body.toString("UTF-8");
	}
}
