/*
 * Runs as an Android AsyncTask that fetches one package file into a local path. It can first
 * download an XML list of packages and pick the one whose height is closest to the screen height.
 * startDownload hands the source URL and the destination path to doInBackground, which may resume
 * a partial file with a Range request and then streams the body to disk while copy publishes
 * percentages. Results reach the listener on the main thread: progress through onProgressUpdate,
 * then one final call for a finish, a cancelled finish or an error, after which the listener
 * reference is dropped. When auth is on, each request carries the Basic header from HttpConstants.
 */
package com.bridetro.talkingsmeshariki.install;

import android.os.AsyncTask;

import com.bridetro.talkingsmeshariki.http.HttpConstants;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Загрузка файла с сервера. Если находим файл на сервере который хотим загрузить - то закачиваем его,
 * если удаленный файл не найден - ничего не делаем. Сохраняем файл во временную директорию
 */
public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
    private final static String TAG = DownloadTask.class.getSimpleName();

    public interface OnDownloadProgressListener {
        void onDownloadProgress(int percent);
        void onDownloadError(int errorCode);
        void onDownloadFinish(boolean cancelled);
    }

    /**
     * Set by startDownload and cleared after the final callback, so callbacks delivered after that
     * point are ignored.
     */
    private OnDownloadProgressListener mListener;
    /**
     * Full package size in bytes used as the percentage base; doInBackground sets it just before
     * copy runs.
     */
    private long mTotalSize;
    /**
     * Screen height used to choose among the packages listed in the XML.
     */
    private final int mHeight;
    /**
     * When true, a local file whose length equals the server's length, or a 416 answer while the
     * file exists, counts as success without downloading again.
     */
    private final boolean mResumeIfPackagePresent;
    private final boolean mNeedAuth;

    /**
     * When true, the first URL points to an XML package list; otherwise it is the package itself.
     */
    private final boolean mNeedXmlParse;


    /**
     * Загрузка с авторизацией; адрес пакета выбирается по высоте из xml-документа.
     */
    public DownloadTask(int screenWidth, int screenHeight, boolean resumeIfPackagePresent) {
        this(screenWidth, screenHeight, resumeIfPackagePresent, true, true);
    }

    public DownloadTask(int screenWidth, int screenHeight, boolean resumeIfPackagePresent, boolean needAuth, boolean needXmlParse) {
        mHeight = screenHeight;
        mResumeIfPackagePresent = resumeIfPackagePresent;
        mNeedAuth = needAuth;
        mNeedXmlParse = needXmlParse;
    }

    /**
     * The two strings arrive in doInBackground as strings[0] (source) and strings[1]
     * (destination). execute may run only once per AsyncTask instance, so each download needs a
     * new DownloadTask.
     */
    public void startDownload(String srcXmlUrl, String dstPackagePath, OnDownloadProgressListener listener) {
        mListener = listener;
        execute(srcXmlUrl, dstPackagePath);
    }

    /**
     * Passing false does not interrupt a blocking read; the read loops in copy and getData poll
     * isCancelled, and onCancelled then runs instead of onPostExecute.
     */
    public void cancel() {
        super.cancel(false);
    }

    @Override
    protected void onCancelled() {
        if (mListener != null) {
            mListener.onDownloadFinish(true);
        }
        mListener = null;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (mListener != null) {
            if (successful) {
                mListener.onDownloadFinish(false);
            } else {
                // A failed download carries no specific cause, so the listener always gets -1 as
                // the code.
                mListener.onDownloadError(-1);
            }
        }
        mListener = null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mListener != null) {
            mListener.onDownloadProgress(values[0]);
        }
    }


    /**
     * Sends a HEAD request and returns the Content-Length, or -1 when the answer is not 200 or
     * carries no length.
     */
    private int getContentLength(String urlString) throws IOException, MalformedURLException {
        int actualLength = -1;

        URL urlToRequest = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection)
                urlToRequest.openConnection();
        if (mNeedAuth) {
            urlConnection.setRequestProperty(HttpConstants.AUTHORIZATION, HttpConstants.AUTHORIZATION_VALUE);
        }
        urlConnection.setRequestMethod("HEAD");
        int responseCode = urlConnection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Log.w(TAG, "unable to get file info from server: responseCode=%d", responseCode);
        } else {
            actualLength = urlConnection.getContentLength();
            urlConnection.disconnect();
        }
        return actualLength;
    }




    @Override
    protected Boolean doInBackground(String... strings) {
        // This system property turns off persistent HTTP connections for the whole process, so
        // each request opens a new connection.
        System.setProperty("http.keepAlive", Boolean.toString(false));

        String packageToDownload;
        String metadataUrlString = strings[0];
        String dstPackagePath = strings[1];

        // The list is read fully into memory and parsed; a null result from either step, or a
        // cancel, ends the task as failed.
        if (mNeedXmlParse) {
            Log.v(TAG, "Start downloading %s", metadataUrlString);
            byte[] data = getData(metadataUrlString);
            if (data == null || isCancelled()) {
                return false;
            }
            packageToDownload = getPackagePath(data);
            if (packageToDownload == null || isCancelled()) {
                return false;
            }
        } else {
            packageToDownload = metadataUrlString;
        }

        Log.v(TAG, "Start downloading %s", packageToDownload);

        boolean successful = false;
        URL url = null;
        try {
            url = new URL(packageToDownload);
        } catch (MalformedURLException e) {
            Log.e(TAG, "url string " + packageToDownload + " is malformed");
        }
        if (url == null) {
            successful = false;
        } else {

            File dstFile = new File(dstPackagePath);
            long progress = 0;
            int actualLength = 0;

            // An existing file is treated as a partial download of progress bytes, which needs the
            // server's full length to decide how to continue; failing to get that length ends the
            // task as failed.
            if (dstFile.exists()) {
                progress = dstFile.length();

                try {
                    actualLength = getContentLength(packageToDownload);
                } catch (IOException e) {
                    Log.w(TAG, "doInBackground: unable to retrieve content length for %s", packageToDownload);
                    return false;
                }

                if (actualLength == -1) {
                    Log.w(TAG, "doInBackground: unable to retrieve content length for %s", packageToDownload);
                    return false;
                }
            }

            // A local file longer than the server's restarts from zero. An equal one is done when
            // mResumeIfPackagePresent is set; otherwise the request goes ahead with Range
            // "bytes=10000-10000" for a 10000-byte file, which a server that follows HTTP range
            // rules answers with 416.
            if (progress > 0) {
                if (progress > actualLength) {
                    progress = 0;
                } else if (progress == actualLength) {
                    Log.v(TAG, "doInBackground: file already downloaded");
                    if (mResumeIfPackagePresent) {
                        return true;
                    }
                }
            }
            Log.v(TAG, "doInBackground: actualLength=%d, progress=%d", actualLength, progress);


            try {
                HttpURLConnection urlConnection = (HttpURLConnection)
                        url.openConnection();
                if (mNeedAuth) {
                    urlConnection.setRequestProperty(HttpConstants.AUTHORIZATION, HttpConstants.AUTHORIZATION_VALUE);
                }
                if (progress > 0) {
                    // Это заголовок дополнительного диапазона чтения, например если мы прервались посреди скачивания
                    // и знаем докуда скачали.
                    urlConnection.setRequestProperty("Range", "bytes="+progress+"-"+actualLength); // добавляем нужный
                    // диапазон для частичного ответа
                }
                System.setProperty("http.keepAlive", Boolean.toString(false));
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    // On 416, an existing file is either accepted as complete or deleted, and this
                    // call still fails, so the next attempt downloads the whole file again without
                    // a Range.
                    if (responseCode == 416 ) {

                        if (dstFile.exists()) {
                            if (mResumeIfPackagePresent) {
                                // файл найден, все хорошо
                                successful = true;
                            } else {
                                // получена ошибка 416, UNSATISFIABLE, это может быть, если частичная закачка была запрошена
                                // на диапазоне большем фактически полученного - в этом случае необходимо запросить все содержимое
                                // с сервера и не отправлять рэндж
                                Log.w(TAG, "doInBackground: currently downloaded file part will be deleted and file downloaded once again");
                                boolean deleted = dstFile.delete();
                                Log.v(TAG, "doInBackground: %s deleted %b", dstFile.getName(), deleted);
                            }
                        }
                    } else {
                        // Any other status leaves successful false, and the listener gets an
                        // error.
                        Log.w(TAG, "doInBackground: responseCode=%d", responseCode);
                    }
                } else {
                    // A server that ignores the range answers 200 with the whole file, which then
                    // replaces the partial one instead of being appended to it.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        progress = 0;
                    }
                    // The response length covers only the remaining range, so adding the offset
                    // gives the full size used for percentages, e.g. 6000 + 4000 = 10000. Without a
                    // length (-1, chunked) the body is still copied, with no percentages.
                    mTotalSize = urlConnection.getContentLength() + progress;
                    String contentRange = urlConnection.getHeaderField("Content-Range");
                    Log.v(TAG, "doInBackground: content range = %s", contentRange);
                    // A body length of 0 leaves nothing to copy, and the download still counts as
                    // successful. With an unknown length of -1 the total is progress minus one, so
                    // the body is still copied.
                    if (mTotalSize != progress) {
                        // The file is opened in append mode only when resuming, so a full 200
                        // response, which resets progress to 0, overwrites the partial file.
                        copy(new BufferedInputStream(urlConnection.getInputStream()),
                                new BufferedOutputStream(new FileOutputStream(dstPackagePath, (progress > 0))), progress);
                    }
                    successful = true;
                }
                Log.v(TAG, "doInBackground: successful=%b", successful);
                urlConnection.disconnect();
            } catch (IOException e) {
                Log.w(TAG, "something wrong happened", e);
                successful = false; 
            }
        }
        return successful;
    }

    /**
     * Copies in 10 KB chunks and publishes a percentage only when its whole value changes, so at
     * most about 100 updates reach the listener. Resuming at 6000 of 10000 and reading 4000 bytes
     * gives 100. On cancel it returns early, and the closing in finally keeps the bytes written so
     * far, which lets a later run resume. Both streams are closed even when a read or write fails.
     */
    private void copy(InputStream is, OutputStream os, long progress) throws IOException {
        int cursor;
        try {
            byte[] bytes = new byte[1024*10];
            int currentProgress = 0;
            int oldProgress = 0;
            while ((cursor = is.read(bytes)) != -1) {
                if (isCancelled()) {
                    return;
                }
                os.write(bytes, 0, cursor);
                progress += cursor;
                // progress is a long, so multiplying by 100 before dividing cannot overflow for
                // large files. With an unknown size, below the bytes read, no percentage is published.
                currentProgress = progress > mTotalSize ? oldProgress : (int) (progress * 100 / mTotalSize);
                if (currentProgress != oldProgress) {
                    oldProgress = currentProgress;
                    publishProgress(currentProgress);
                }
            }
        }catch (IOException e) {
            throw e;
        } finally {
            is.close();
            os.close();
        }
    }

    /**
     * Reads the whole response body into memory and returns it. It returns null for a malformed
     * URL, a status other than 200 or an I/O error. On cancel it returns the bytes read so far,
     * which the caller drops by checking isCancelled.
     */
    private byte[] getData(String urlString) {
        int cursor;
        URL url = null;
        byte[] dataBytes = null;
        InputStream responseStream = null;
        ByteArrayOutputStream byteBuffer = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.e(TAG, "url string " + urlString + " is malformed");
        }
        if (url == null) {
            dataBytes = null;
        } else {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection)
                        url.openConnection();
                if (mNeedAuth) {
                    urlConnection.setRequestProperty(HttpConstants.AUTHORIZATION, HttpConstants.AUTHORIZATION_VALUE);
                }
                System.setProperty("http.keepAlive", Boolean.toString(false));
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "wrong response code  - %d", responseCode);
                } else {
                    responseStream =
                            new BufferedInputStream(urlConnection.getInputStream());
                    int bufferSize = 1024 * 10;
                    byteBuffer = new ByteArrayOutputStream(bufferSize);
                    byte[] byteArray = new byte[bufferSize];
                    while ((cursor = responseStream.read(byteArray)) != -1) {
                        if (isCancelled()) {
                            break;
                        }
                        byteBuffer.write(byteArray, 0, cursor);
                    }
                    dataBytes = byteBuffer.toByteArray();
                }
            } catch (IOException e) {
                Log.w(TAG, "something wrong  with %s", urlString);
                Log.w(TAG, "error: ", e);
            } finally {
                if (responseStream != null) try {responseStream.close();} catch (IOException e1) {}
                if (byteBuffer != null) try {byteBuffer.close();} catch (IOException e1) {}
            }
        }
        return dataBytes;
    }

    /**
     * Parses the package list and returns the path of the entry whose height is nearest mHeight,
     * or null when no entry qualifies. The handler is created before parsing, so if the XML turns
     * out to be malformed partway through, the entries read before the error are still used; the
     * handler stays null only if the factory or the parser could not be created.
     */
    private String getPackagePath(byte[] dataBytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(dataBytes);
        AnimationPackagesXMLHandler handler = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace awareness on, SAX fills localName, which the handler compares against
            // the element name.
            spf.setNamespaceAware(true);
            try {
                // Turning off external entities stops the parser from loading outside resources
                // named in the XML; parsers that lack these features throw, and parsing then goes
                // on with their defaults.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignore) {
                // the parser may not support these features
            }
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            handler = new AnimationPackagesXMLHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(bais));
        }
        catch (Exception e) {
            Log.w(TAG, "unable to parse raw xml data", e);
        }

        String packageUrlString;
        if (handler != null) {
            List<AnimationPackage> packages = handler.getAnimationPackages();
            AnimationPackage pack = AnimationPackage.getBestSizePackage(packages, mHeight);
            if (pack != null) {
                Log.v(TAG, "getPackagePath: picked width=%d, height=%d", pack.getWidth(), pack.getHeight());
            }
            packageUrlString = pack == null ? null : pack.getUrlString();
        } else {
            packageUrlString = null;
        }
        return packageUrlString;
    }

    /**
     * Collects every AnimationPackage element that has width, height and path attributes with
     * integer width and height. Other elements are skipped silently, so width="480" with
     * height="x" adds nothing.
     */
    private static class AnimationPackagesXMLHandler extends DefaultHandler {
        private static final String ANIMATION_PACKAGE_TAG = "AnimationPackage";
        private static final String WIDTH_ATTRIBUTE = "width";
        private static final String HEIGHT_ATTRIBUTE = "height";
        private static final String PATH_ATTRIBUTE = "path";

        /**
         * Keeps document order, which decides ties in getBestSizePackage: among equally close
         * entries the first one listed wins.
         */
        private List<AnimationPackage> packages = new LinkedList<AnimationPackage>();

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attrs) throws SAXException {
            if (ANIMATION_PACKAGE_TAG.equals(localName)) {
                String widthString = attrs.getValue(WIDTH_ATTRIBUTE);
                String heightString = attrs.getValue(HEIGHT_ATTRIBUTE);
                String urlString = attrs.getValue(PATH_ATTRIBUTE);
                if (widthString != null && heightString != null && urlString != null) {
                    try {
                        packages.add(new AnimationPackage(Integer.parseInt(widthString), Integer.parseInt(heightString), urlString));
                    } catch (NumberFormatException ignore){
                    }
                }
            }
        }

        /**
         * Returns the handler's own list rather than a copy.
         */
        public List<AnimationPackage> getAnimationPackages() {
            return packages;
        }
    }
}
