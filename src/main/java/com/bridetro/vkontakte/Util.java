/*
 * Sends signed GET calls to the VKontakte HTTP API and returns the response body as text, or null
 * on failure. makeRequest merges the caller's parameters with the app id in key order, hashes the
 * user id followed by each key=value pair with MD5 to get the sig parameter, adds the access token
 * unsigned, and reads the whole body with readStream.
 */
package com.bridetro.vkontakte;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Util {

    private static final String HOST = "api.vkontakte.ru";
    private static final String SCHEME = "https";
    private static final String PARAM_APP_ID = "api_id";
    private static final String PARAM_ACCESS_TOKEN = "access_token";
    private static final String PARAM_SIGNATURE = "sig";

    public static String makeRequest(String appId, Credentials aCredentials, String aMethod, Bundle aParameters) {
        String userId = aCredentials.getUserId();
        String accessToken = aCredentials.getAccessToken();
        TreeMap<String, String> signParameters = new TreeMap<String, String>();

        String key;
        String value;
        // Bundle.getString returns null for values that are not Strings, so only String parameters
        // carry real values.
        for (Iterator<String> it = aParameters.keySet().iterator(); it.hasNext(); ) {
            key = it.next();
            value = aParameters.getString(key);
            signParameters.put(key, value);
        }
        // A caller parameter named api_id is overwritten by the app id.
        signParameters.put(PARAM_APP_ID, appId);
        String signature = null;
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair(PARAM_ACCESS_TOKEN, accessToken));
        StringBuffer data = new StringBuffer();
        data.append(userId);
        // TreeMap iterates in key order, so the signed string follows sorted keys with no
        // separators. For example, user 42, app 7 and message=hi give "42api_id=7message=hi".
        for (Iterator<String> it = signParameters.keySet().iterator(); it.hasNext(); ) {
            key = it.next();
            value = signParameters.get(key);
            data.append(key + "=" + value);
            parameters.add(new BasicNameValuePair(key, value));

        }
        signature = md5(data.toString());
        parameters.add(new BasicNameValuePair(PARAM_SIGNATURE, signature));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        URI uri = null;
        try {
            String encodedParams = URLEncodedUtils.format(parameters, "UTF-8");
            // Port -1 leaves the scheme's default port, and the path becomes method/ followed by
            // the method name.
            uri = URIUtils.createURI(SCHEME, HOST, -1, String.format("method/%s", aMethod), encodedParams, null);

        } catch (URISyntaxException e) {
            return null;
        }
        HttpGet get = new HttpGet(uri);

        try {
            HttpResponse response = httpClient.execute(get);

            return readStream(response.getEntity().getContent());
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Every line gets a trailing newline, even when the body had none, and bytes are decoded with
     * the platform default charset. An IOException stops reading and returns what was read so far.
     */
    private static String readStream(InputStream aIs) {
        InputStreamReader streamReader = new InputStreamReader(aIs);
        BufferedReader reader = new BufferedReader(streamReader);
        String line;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
        } catch (IOException e) {
        }
        try {
            aIs.close();
        } catch (IOException e) {
        }
        return stringBuilder.toString();
    }


    /**
     * Returns 32 lowercase hex digits, with each byte masked to 0-255 so negative bytes format
     * correctly. Returns null if hashing fails.
     */
    private static String md5(String aString) {
        String theMD5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(aString.getBytes("UTF8"));
            byte[] md5 = md.digest();
            StringBuffer res = new StringBuffer();
            for (int i = 0; i < md5.length; i++) {
                res.append(String.format("%02x", md5[i] & 0xff));
            }
            theMD5 = res.toString();
        } catch (Exception e) {

        }
        return theMD5;
    }

}
