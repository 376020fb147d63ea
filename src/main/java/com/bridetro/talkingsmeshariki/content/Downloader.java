/*
 * Streams the body of an HTTP response into a local file, in two ways: downloadFile reports
 * success as a boolean and absorbs I/O errors, while downloadIfModified sends If-Modified-Since,
 * throws on failure and returns the server's modification time so it can be passed back as since
 * on the next call. Both hand their streams to copy, which closes them.
 */
package com.bridetro.talkingsmeshariki.content;

import com.bridetro.talkingsmeshariki.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Downloads files from the Internet.
 */
public class Downloader {

    private static final String TAG = Downloader.class.getSimpleName();
    
    public static boolean downloadFile(String url, String path) {

        boolean successful = true;
        HttpURLConnection connection = null;

        try {
            URL downloadUrl = new URL(url);
            connection = (HttpURLConnection) downloadUrl.openConnection();
            System.setProperty("http.keepAlive", Boolean.toString(false));
            connection.connect();
            // Any status other than 200 counts as failure, and the target file is opened and
            // truncated (append false) only once a 200 arrives.
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                copy(new BufferedInputStream(connection.getInputStream()), new BufferedOutputStream(new FileOutputStream(path, false)));
            } else {
                successful =  false;
            }
        } catch (IOException e) {
            Log.w(TAG, "something wrong happened", e);
            successful = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return successful;
    }
    
    /**
     * Reads 1024 bytes at a time until read returns -1, and closes both streams in finally, so the
     * caller gives up both streams.
     */
    private static void copy(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                os.flush();
            }
            os.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            is.close();
            os.close();
        }
    }

    /**
     * Downloads the file into target unless the server has nothing newer than since (304, then
     * null). Returns the server's Last-Modified date in GMT (now when it sends none).
     */
    public static Calendar downloadIfModified(String url, Calendar since, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With no previous date no conditional header is sent, so the request is unconditional.
        if (since != null) {
            connection.setIfModifiedSince(since.getTimeInMillis());
        }
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return null;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected response " + responseCode);
            }
            copy(connection.getInputStream(), new FileOutputStream(target));
            Calendar lastModified = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long serverDate = connection.getLastModified();
            // getLastModified returns 0 when the header is missing, so the device clock is used
            // instead.
            lastModified.setTimeInMillis(serverDate != 0 ? serverDate : System.currentTimeMillis());
            return lastModified;
        } finally {
            connection.disconnect();
        }
    }

}
