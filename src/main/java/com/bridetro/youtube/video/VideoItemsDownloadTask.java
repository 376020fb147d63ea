/*
 * Fetches one page of a video feed in the background and parses it into video items.
 * doInBackground builds the query URL from the strings passed to execute, plus an ordering set by
 * the search type, and opens a connection that requests feed version 2. It saves a 200 response
 * body to a cache file chosen by type, then parses that file with VideoItemsXmlParser. The parse
 * runs whenever the task is not cancelled, even after a non-200 reply, so a file left by an
 * earlier run of the same type can be returned. A non-null list goes to onResult, while a null
 * list or a cancelled task goes to onError, each tagged with the search type.
 */
package com.bridetro.youtube.video;

import android.os.AsyncTask;

import com.bridetro.youtube.util.Log;
import com.bridetro.youtube.video.VideoManager.SearchType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class VideoItemsDownloadTask extends AsyncTask<String, Void, List<VideoItem>> {

    public interface VideoItemsDownloadTaskListener {

        void onResult(List<VideoItem> videoItems, SearchType type);

        void onError(SearchType type);

    }

    private static final String AND = "&";

    /**
     * Each request asks for at most 50 entries.
     */
    private static final String MAX_RESULT = "max-results=50";

    private static final String ORDERBY_RATING = "orderby=rating";

    private static final String ORDERBY_NEW = "orderby=published";

    private static final String OPTIONS = "?";

    private static final String SEARCH_URL = "http://gdata.youtube.com/feeds/api/videos/-";

    private static final String TAG = VideoItemsDownloadTask.class.getSimpleName();

    /**
     * NEW writes to this file, and every other type, TOP included, shares the rating file.
     */
    private final String OUTPUT_PUBLISHED_FILE = "search_result_published.xml";

    private final String OUTPUT_RATING_FILE = "search_result_rating.xml";

    private VideoItemsDownloadTaskListener mListener;

    private final SearchType mSearchType;

    private final File mCacheFolder;

    public VideoItemsDownloadTask(SearchType type, VideoItemsDownloadTaskListener listener, File cacheFolder) {
        mSearchType = type;
        mListener = listener;
        mCacheFolder = cacheFolder;
    }
    
    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled search still
     * reaches the listener, as an error.
     */
    @Override
    protected void onCancelled() {
    	if (mListener !=null){
    		mListener.onError(mSearchType);
    	}
    }

    @Override
    protected void onPostExecute(List<VideoItem> result) {
        if (result != null) {
            if (mListener != null) {
                mListener.onResult(result, mSearchType);
            }
        } else {
            if (mListener != null) {
                mListener.onError(mSearchType);
            }
        }
    }

    @Override
    protected List<VideoItem> doInBackground(String... args) {

        List<VideoItem> result = null;
        // open connection

        HttpURLConnection connection = getConnection(mSearchType, args);
        // A cancel during URL building already made getConnection return null. A cancel noticed
        // here skips the whole download and parse.
        if (! isCancelled()){
	        File file = new File(mCacheFolder,
	                mSearchType == SearchType.NEW ? OUTPUT_PUBLISHED_FILE : OUTPUT_RATING_FILE);
	        // get data stream to file
	  
	        if (connection != null) {
	            try {
	                connection.connect();
	
	                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                    // downloading the file
	                    copy(new BufferedInputStream(connection.getInputStream()), new BufferedOutputStream(
	                            new FileOutputStream(file)));
	                }
	                // read data from file and parse result
	                if (! isCancelled()){
	                	// Parses whatever the file holds. If it was never written, FileInputStream
	                	// throws, and the catch leaves result null.
	                	result = VideoItemsXmlParser.parseVideoItems(new BufferedInputStream(new FileInputStream(file)));
	                }
	            } catch (IOException e) {
	                Log.e(TAG, "unable to downlaod data", e);
	            } finally {
	                connection.disconnect();
	            }
	        }
        }

        return result;
    }

    /**
     * Returns null when the URL cannot be built, when the task was cancelled, or when opening
     * fails. openConnection does not contact the server; connect is called later in
     * doInBackground.
     */
    private HttpURLConnection getConnection(SearchType type, String[] args) {
    	URL url = getSearchUrl(type, args);
    	if (isCancelled()) return null;
    	
        HttpURLConnection conn = null;
        if (url != null) {
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("GData-Version", "2");
            } catch (IOException e) {
                Log.e(TAG, "unable to open connection");
            }
        }

        return conn;
    }

    /**
     * Null or empty args are skipped, and each other arg becomes a path segment. For example, args
     * ("Music") with type NEW appends /Music?orderby=published&max-results=50 to SEARCH_URL. A
     * type other than NEW or TOP adds no ordering, which leaves ?&max-results=50.
     */
    private URL getSearchUrl(SearchType type,String[] args) {
        String strUrl = SEARCH_URL;
        for (String arg : args){
        	if (arg !=null && arg.length() >0){
        		strUrl+="/"+arg;
        		if (isCancelled()) return null;
        	}
        }

        strUrl+= OPTIONS;
        if (mSearchType == SearchType.NEW) {
            strUrl += ORDERBY_NEW;
        } else if (mSearchType == SearchType.TOP) {
            strUrl += ORDERBY_RATING;
        }

        strUrl += AND + MAX_RESULT;
        URL url = null;
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            Log.e(TAG, "unable to construct url", e);
        }
        return url;
    }

    /**
     * Copies in 10 KB chunks and closes both streams in finally. A cancel returns early and leaves
     * a partial file, and doInBackground's own isCancelled check then skips parsing it.
     */
    private final void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[10240];
            int len;
            while ((len = in.read(buffer)) != -1 && ! isCancelled()) {
                out.write(buffer, 0, len);
                if (isCancelled()) {
                	return;
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
