package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner (closed SDK). Only the members the
 * app calls: request runs {@link Facebook#request(String, Bundle, String)} against the local
 * stand-in server on a new thread and tells the listener from that thread; a JSON answer holding
 * "error" goes to onFacebookError.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread("AsyncFacebookRunner") {
			@Override
			public void run() {
				String response;
				try {
					response = mFacebook.request(graphPath, params, httpMethod);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
					return;
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
					return;
				} catch (IOException e) {
					listener.onIOException(e, state);
					return;
				}
				String error = Facebook.errorOf(response);
				if (error != null) {
					listener.onFacebookError(new FacebookError(error), state);
				} else {
					listener.onComplete(response, state);
				}
			}
		}.start();
	}
}
