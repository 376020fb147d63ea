package com.bridetro.talkingsmeshariki.content;

import com.bridetro.talkingsmeshariki.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files from the Internet.
 */
public class Downloader {

    private static final String TAG = Downloader.class.getSimpleName();
    
    public static boolean downloadFile(String url, String path) {

        boolean isSuccessFull = true;

        try {
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            System.setProperty("http.keepAlive", Boolean.toString(false));
            connection.connect();
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                FileOutputStream fos = new FileOutputStream(path, false);
                copy(new BufferedInputStream(connection.getInputStream()), new BufferedOutputStream(fos));
            } else {
                isSuccessFull =  false;
            }
            connection.disconnect();
        } catch (IOException e) {
            Log.w(TAG, "something wrong happened", e);
            isSuccessFull = false;
        }

        return isSuccessFull;
    }
    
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

}
