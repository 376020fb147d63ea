package net.wellevo.lib;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Makes the HTTP client the library talks to its billing server with: http and https
 * (the platform's trusted certificates and host name checks), with connection timeouts.
 */
public class HttpClientFactory {

    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout, so either phase
     * can take up to 30 s.
     */
    private static final int TIMEOUT = 30000;

    public static HttpClient getNewHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        // Without these limits the client's defaults of 0 let a stalled billing server block the
        // calling thread with no end.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
        HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
        return client;
    }
}
