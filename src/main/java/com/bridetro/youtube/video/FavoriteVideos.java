/*
 * Keeps a list of favorite video items and persists it as a JSON array in one file. newInstance
 * starts a background thread that reads and parses the file into the list, and until it finishes
 * getFavorites can return null. addToFavorites and removeFromFavorites change the list under the
 * object's lock and, on a real change, start a writer thread that serializes the whole list back
 * to the file. Each item is stored as a JSON object of eight fields, and an item that fails to
 * convert in either direction is dropped with a warning while the others are kept.
 */
package com.bridetro.youtube.video;

import com.bridetro.youtube.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteVideos {

    /*
     *Single Favorite video item json attributes tags
     */
    private static final String ID = "id";
    private static final String TITLE  ="title";
    private static final String DESCRIPTION = "description";
    private static final String DURATION = "duration";
    private static final String VIDEO_URL = "videoUrl";
    private static final String IMAGE_URL = "imageUrl";
    private static final String PUBLISHED = "published";
    private static final String AUTHOR = "author";

    private static final String TAG = FavoriteVideos.class.getSimpleName();

    /**
     * Path of the JSON file. The loader reads it and every writer overwrites it whole.
     */
    private final String mPath;
    /**
     * Stays null until the load thread assigns the parsed list or the first add creates an empty
     * one. It stays null when the file is missing or cannot be parsed.
     */
    private List<VideoItem> mFavorites;


    /**
     * Creates instance of FavoriteVideos and tries to load the videos on background thread
     * 
     * @param path path to the json file
     * @return instance
     */
    public static FavoriteVideos newInstance(String path) {
        // do load on backgrond thread
        final FavoriteVideos videos = new FavoriteVideos(path);
        // Returns as soon as the thread has started, so the caller may still see a null list right
        // afterwards.
        videos.load();

        return videos;
    }

    private FavoriteVideos(String path) {
        mPath = path;
    }

    /**
     * Returns the field itself, not a copy, and does not take the lock.
     */
    public List<VideoItem> getFavorites() {
        return mFavorites;
    }

    public synchronized void addToFavorites(VideoItem item) {
        if (mFavorites == null) {
            mFavorites = new LinkedList<VideoItem>();
        }
        // contains uses VideoItem.equals, which compares ids. A second item with an id already in
        // the list is ignored and nothing is written.
        if (!mFavorites.contains(item)) {
            mFavorites.add(item);
            flush();
        }
    }

    public synchronized boolean removeFromFavorites(VideoItem item) {
        boolean success = false;
        if (mFavorites != null) {
            // remove also matches by id through equals. flush runs, and true is returned, only
            // when an element was actually removed.
            if (mFavorites.remove(item)) {
                flush();
                success = true;
            }
        }

        return success;
    }

    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing, unreadable or unparsable file yields null here.
                mFavorites = loadFromFile(mPath);
            }
        }).start();
    }

    /**
     * Each change starts its own writer thread; writers take the lock that changes hold, so they
     * write one at a time and each writes the list as it stands.
     */
    private void flush() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveToFile();
            }
        }).start();
    }

    private synchronized void saveToFile() {
        // A null list is never written; an empty one is saved as an empty array, so removing the
        // last favorite lasts.
        if (mFavorites != null) {
            //create byte array from favorites
            byte[] bytes = mFavorites.isEmpty() ? "[]".getBytes() : videoItemsToByteArray(mFavorites);
            // bytes is null when every item failed to convert to JSON, and then the file is left
            // as it was.
            if (bytes != null) {
                //save byte array to file
                OutputStream out = null;
                try {
                    // FileOutputStream truncates the file, so the new array replaces the previous
                    // contents entirely.
                    out = new BufferedOutputStream(new FileOutputStream(mPath));
                    out.write(bytes);
                    out.flush();
                } catch (Exception e) {
                    Log.w(TAG, "something wrong", e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    private static List<VideoItem> loadFromFile(String path) {
        File inputFile = new File(path);

        List<VideoItem> result = null;
        //read bytes from file
        if (inputFile.exists()) {
            InputStream in = null;

            byte[] content = null;

            try {
                in = new BufferedInputStream(new FileInputStream(inputFile));
            } catch (FileNotFoundException e1) {
                //this exception catch for safe, we check results so null value in stream will left content null
                Log.w(TAG, "unable to fine favorites file %s", path);
            }

            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int read;

                try {
                    // Reads in 1 KB chunks into memory until end of stream, so the whole file is
                    // held as one array before it is parsed.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }

                    // Set only after the whole stream was read. A read error leaves content null,
                    // so a partly read file is never parsed.
                    content = out.toByteArray();
                } catch (IOException e) {
                    Log.w(TAG, "something wrong", e);
                } finally {
                    try {
                        in.close();
                        out.close();

                    } catch (IOException e) {
                    }
                }
            }

            //format to video items
            if (content != null) {
                result = byteArrayToVideoItems(content);
            }

        }

        return result;
    }

    /**
     * Returns null if any put throws, so one bad field drops the whole item from the saved array.
     */
    private static final JSONObject videoItemToJsonObject(VideoItem item) {
        JSONObject result = new JSONObject();

        try {
            result.put(ID, item.getId());
            result.put(TITLE, item.getTitle());
            result.put(DESCRIPTION, item.getDescription());
            result.put(DURATION, item.getDuration());
            result.put(VIDEO_URL, item.getVideoUrl());
            result.put(IMAGE_URL, item.getImageUrl());
            result.put(PUBLISHED, item.getPublishDate());
            result.put(AUTHOR, item.getAuthor());

        } catch (JSONException e) {
            Log.w(TAG, "unable to construct json object", e);
            result = null;
        }

        return result;
    }

    private static JSONArray videoItemsToJsonArray(List<VideoItem> items) {
        final JSONArray result = new JSONArray();
        for (VideoItem item : items) {
            JSONObject object = videoItemToJsonObject(item);
            if (object != null) {
                result.put(object);
            }
        }

        return result;
    }

    private static List<VideoItem> byteArrayToVideoItems(byte[] array) {
        // Decodes with the platform default charset, matching getBytes in videoItemsToByteArray.
        final String line = new String(array);

        JSONArray json = null;

        try {
            json = new JSONArray(line);
        } catch (JSONException e) {
            // Invalid JSON yields a null list, the same as a missing file.
            Log.w(TAG, "unable construct json array from string %s", line);
        }

        List<VideoItem> result = null;
        if (json != null) {
            result = jsonArrayToVideoItems(json);
        }

        return result;
    }

    private static byte[] videoItemsToByteArray(List<VideoItem> items) {
        JSONArray jsonArray = videoItemsToJsonArray(items);

        byte[] result = null;
        // An array left empty because every item failed to convert gives null rather than "[]". A
        // list that is really empty takes saveToFile's own "[]" branch instead.
        if (jsonArray != null && jsonArray.length() > 0) {
            result = jsonArray.toString().getBytes();
        }

        return result;
    }

    private static List<VideoItem> jsonArrayToVideoItems(JSONArray array) {
        final List<VideoItem> result = new LinkedList<VideoItem>();

        // The length is read once. An entry that is not an object is logged and skipped, and the
        // remaining entries are still read.
        for (int i = 0, len = array.length(); i < len; ++i) {

            JSONObject obj = null;
            try {
                obj = array.getJSONObject(i);
            } catch (JSONException e) {
                Log.w(TAG, "unable to get json object from array");
            }

            if (obj != null) {
                VideoItem item = jsonObjectToVideoItem(obj);
                if (item != null) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    private static VideoItem jsonObjectToVideoItem(JSONObject obj) {
        final VideoItem item = new VideoItem();

        // Every key is required, and a missing key or a value of the wrong type throws. The item
        // is then discarded rather than returned partly filled.
        try {
            item.setId(obj.getString(ID));
            item.setAuthor(obj.getString(AUTHOR));
            item.setTitle(obj.getString(TITLE));
            item.setDescription(obj.getString(DESCRIPTION));
            item.setDuration(obj.getInt(DURATION));
            item.setVideoUrl(obj.getString(VIDEO_URL));
            item.setImageUrl(obj.getString(IMAGE_URL));
            item.setPublishDate(obj.getLong(PUBLISHED));

        } catch (JSONException e) {
            Log.w(TAG, "unable to parse json object", e);
            return null;
        }

        return item;
    }

}
