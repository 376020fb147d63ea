/*
 * Wraps the VKontakte OAuth login and signed API calls for one app id. authorize shows a VKDialog
 * on the token login URL and keeps the Credentials it returns. recreateAccessToken replays the
 * same URL with stored cookies and picks up the token from a redirected request. makeRequest needs
 * credentials from one of these paths or from setCredentials, and logout clears them along with
 * all WebView cookies.
 */
package com.bridetro.vkontakte;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class Vkontakte implements Consts {
    public static final String PERMISSIONS = "wall";
    public static final String REDIRECT_URL = "http://api.vkontakte.ru/blank.html";
    /**
     * The placeholders are filled in order with the client id, the redirect URL and the permission
     * scope.
     */
    public static final String URL_LOGIN = "https://api.vkontakte.ru/oauth/authorize?client_id=%s&display=touch&response_type=token&redirect_uri=%s&scope=%s";
    private final String loginUrl;

    private String appId;
    private Credentials credentials;

    public Vkontakte(String appId) {
        super();
        this.appId = appId;
        loginUrl = String.format(URL_LOGIN, appId, REDIRECT_URL, PERMISSIONS);
    }

    public void authorize(Activity activity, final DialogListener listener) {
        // The wrapping listener stores the credentials before passing them on. It calls the
        // caller's listener without a null check, so that listener must not be null.
        Dialog dialog = new VKDialog(activity, loginUrl, new DialogListener() {
            @Override
            public void onError(int aErrorCode) {
                listener.onError(aErrorCode);
            }

            @Override
            public void onComplete(Credentials aCredentials) {
                credentials = aCredentials;
                listener.onComplete(aCredentials);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
        dialog.show();
    }

    public static interface DialogListener {

        public void onComplete(final Credentials aCredentials);

        public void onError(int aErrorCode);

        public void onCancel();

    }

    public void logout(Context aContext) {
        credentials = null;
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears every WebView cookie of the app, not only this site's, so the next authorize
        // shows the login form again.
        cookieManager.removeAllCookie();
    }

    /**
     * DefaultHttpClient follows redirects, and the interceptor sees each request it sends,
     * including the redirected ones. The result is the credentials from the last request URI that
     * contained access_token=, or null if none did or execute threw.
     */
    public Credentials recreateAccessToken(String aCookies) {
        Credentials result = null;
        HttpGet httpGet = new HttpGet(loginUrl);
        httpGet.setHeader("Cookie", aCookies);

        DefaultHttpClient httpclient = new DefaultHttpClient();
        AccessTokenRequestInterceptor authTokenInterceptor = new AccessTokenRequestInterceptor();
        httpclient.addRequestInterceptor(authTokenInterceptor);

        try {
            httpclient.execute(httpGet);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        result = authTokenInterceptor.credentials;

        return result;
    }

    /**
     * Throws until credentials have come from authorize or setCredentials.
     */
    public String makeRequest(String aMethod, Bundle aParameters) throws NoCredentialsException {
        if (credentials == null) {
            throw new NoCredentialsException();
        }
        return Util.makeRequest(appId, credentials, aMethod, aParameters);
    }

    public void setCredentials(Credentials aCredentials) {
        credentials = aCredentials;
    }

    private class AccessTokenRequestInterceptor implements HttpRequestInterceptor {
        /**
         * This field shadows the outer class's field of the same name, and only
         * recreateAccessToken reads it.
         */
        Credentials credentials = null;

        public void process(final HttpRequest aRequest, final HttpContext aContext) throws HttpException, IOException {

            String uri = aRequest.getRequestLine().getUri();
            if (uri.indexOf("access_token=") != -1) {
                try {
                    credentials = parseCredentials(uri);
                } catch (Exception e) {

                }
            }
        }
    };

    /**
     * Parses the text after the first '#', or the whole string if there is none, since indexOf
     * then returns -1. For example, access_token=abc&expires_in=86400&user_id=5 gives abc, 86400
     * and 5. Missing keys stay as "" or 0. A pair without '=' throws
     * ArrayIndexOutOfBoundsException, and a non-numeric expires_in throws NumberFormatException.
     */
    public static Credentials parseCredentials(String aUrl) {
        String[] inParams = TextUtils.split(aUrl.substring(aUrl.indexOf("#") + 1), "&");
        String accessToken = "";
        String userId = "";
        long expiresIn = 0;

        for (String p : inParams) {
            String[] val = TextUtils.split(p, "=");
            String key = val[0];
            String value = val[1];

            if ("access_token".equalsIgnoreCase(key)) {
                accessToken = value;
            } else if ("expires_in".equalsIgnoreCase(key)) {
                expiresIn = Long.parseLong(value);
            } else if ("user_id".equalsIgnoreCase(key)) {
                userId = value;
            }
        }
        return new Credentials(userId, accessToken, expiresIn);
    }

    /**
     * This is an inner class, not a static one, so each instance is created through an enclosing
     * Vkontakte, as makeRequest does.
     */
    public class NoCredentialsException extends Exception {

        private static final long serialVersionUID = 7896145728844550973L;

    }
}
