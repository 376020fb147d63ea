/*
 * Shows the login page in a WebView inside a dialog and turns the final redirect into a listener
 * callback. When a page starts loading at the redirect URL, the dialog closes, and a URL
 * containing access_token is parsed into Credentials for onComplete, while any other URL gives
 * onCancel. Load errors give onError, and the back key gives onCancel. A progress spinner is shown
 * from each page start until that page finishes or the dialog closes.
 */
package com.bridetro.vkontakte;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class VKDialog extends Dialog implements Consts {

    /**
     * The size is in dp and is converted to pixels in onCreate. At density 2.0 it becomes 560 by
     * 880, with the +0.5 rounding to the nearest pixel.
     */
    static final float[] DIMENSIONS_PORTRAIT = {280, 440};
    private final String loginUrl;
    private ProgressDialog spinner;
    private WebView webView;
    private Context ctx;
    private Vkontakte.DialogListener listener;
    /**
     * Installed before each destroy so the listener logic in client no longer receives page
     * events, and it blocks every further navigation.
     */
    private final WebViewClient stub = new WebViewClient() {
        public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
            return true;
        }
    };
    private WebViewClient client = new WebViewClient() {
        @Override
        public void onPageStarted(WebView aView, String aUrl, Bitmap aFavicon) {
            // The redirect is caught as soon as its page starts loading, so the redirect page
            // itself does not need to load.
            if (aUrl.startsWith(Vkontakte.REDIRECT_URL)) {
                dismiss();
                dismissSpinner();

                if (isSuccess(aUrl)) {
                    Credentials credentials = Vkontakte.parseCredentials(aUrl);
                    if (listener != null) {
                        listener.onComplete(credentials);
                    }
                } else {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }

                return;
            }

            if (!spinner.isShowing()) spinner.show();
        }

        private boolean isSuccess(String aUrl) {
            // Success is judged only by the substring access_token appearing anywhere in the URL.
            return aUrl.contains("access_token");
        }

        public void onPageFinished(WebView aView, String aUrl) {
            dismissSpinner();
        }

        // Closes the dialog and passes the WebView error code on to the listener.
        public void onReceivedError(WebView aView, int aErrorCode,
                                    String anDescription, String aFailingUrl) {
            super.onReceivedError(aView, aErrorCode, anDescription, aFailingUrl);
            dismiss();
            dismissSpinner();
            if (listener != null) {
                listener.onError(aErrorCode);
            }
        }
    };

    public VKDialog(Context aContext, String aLoginUrl, Vkontakte.DialogListener aListener) {
        super(aContext);
        ctx = aContext;
        listener = aListener;
        loginUrl = aLoginUrl;
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // spinner and webView exist only after onCreate, so dismiss and dismissSpinner rely on the
        // dialog having been created.
        spinner = new ProgressDialog(getContext());
        spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        spinner.setMessage("Loading...");
        webView = new WebView(ctx);
        setUpWebView(webView);

        float scale = getContext().getResources().getDisplayMetrics().density;
        addContentView(webView, new FrameLayout.LayoutParams((int) (DIMENSIONS_PORTRAIT[0] * scale + 0.5f),
                (int) (DIMENSIONS_PORTRAIT[1] * scale + 0.5f)));

        webView.loadUrl(loginUrl);
    }

    @Override
    public void dismiss() {
        dismissSpinner();
        webView.setWebViewClient(stub);
        webView.destroy();
        if (isShowing()) {
            try {
                super.dismiss();
            } catch (IllegalArgumentException e) {
                // view may already be detached from the window manager
            }
        }
    }

    private void dismissSpinner() {
        if (spinner.isShowing()) {
            try {
                spinner.dismiss();
            } catch (IllegalArgumentException e) {
                // view may already be detached from the window manager
            }
        }
    }

    private void setUpWebView(WebView aWebView) {
        aWebView.setVerticalScrollBarEnabled(false);
        aWebView.setHorizontalScrollBarEnabled(false);
        aWebView.setWebViewClient(client);
        aWebView.getSettings().setJavaScriptEnabled(true);
        aWebView.getSettings().setSaveFormData(true);
    }

    /**
     * Going back counts as a cancel, not an error.
     */
    public void onBackPressed() {
        dismiss();
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (webView != null) {
                webView.setWebViewClient(stub);
                webView.destroy();
            }
        } catch (Exception e) {
        }
    }

}
