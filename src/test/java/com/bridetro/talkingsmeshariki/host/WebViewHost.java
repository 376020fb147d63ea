package com.bridetro.talkingsmeshariki.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Host harness: the device's WebView, as far as a sign-in dialog (VKDialog) uses it. Robolectric's
 * WebView loads nothing and fires no page callbacks; {@link #browse} plays the browser: it loads the
 * URL the WebView was given from the stand-in server, follows the server's redirects, and tells the
 * WebViewClient the page starts, finishes and load errors as the device's WebView does. With no
 * network on the device the load fails with ERROR_HOST_LOOKUP.
 */
public final class WebViewHost {

	private WebViewHost() {
	}

	/** The WebView shown in the dialog. */
	public static WebView webViewOf(Dialog dialog) {
		// The search is depth-first and yields the first WebView found, or null if there is none.
		return find(dialog.getWindow().getDecorView());
	}

	/** Loads the WebView's last asked URL; returns when a page finished or the client stopped the load. */
	public static void browse(WebView view) throws IOException {
		// This is the URL of the WebView's last loadUrl.
		String url = shadowOf(view).getLastLoadedUrl();
		WebViewClient client = shadowOf(view).getWebViewClient();
		NetworkInfo network = ((ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Without a connected network, the client gets only the error, with no onPageStarted.
		if (network == null || !network.isConnected()) {
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", url);
			return;
		}
		while (true) {
			client.onPageStarted(view, url, null);
			// The client may destroy the view from onPageStarted, for example by closing the
			// dialog, and the load ends there.
			if (shadowOf(view).wasDestroyCalled()) {
				return;
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are followed here, so each hop is reported to the client through
			// onPageStarted and shouldOverrideUrlLoading.
			c.setInstanceFollowRedirects(false);
			String location;
			try {
				// The body is never read. Any status without a Location, including an error
				// status, counts as a finished page.
				c.getResponseCode();
				location = c.getHeaderField("Location");
			} catch (IOException e) {
				client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
				return;
			} finally {
				c.disconnect();
			}
			if (location == null) {
				client.onPageFinished(view, url);
				return;
			}
			url = new URL(new URL(url), location).toString();
			// true means the client took the URL, and the load ends without onPageFinished.
			if (client.shouldOverrideUrlLoading(view, url)) {
				return;
			}
		}
	}

	private static WebView find(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
