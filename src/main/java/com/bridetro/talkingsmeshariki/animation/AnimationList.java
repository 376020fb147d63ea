/*
 * Describes one animation as count numbered JPEG frames in the folder that getPath gives, plus an
 * optional sound file. Frame paths are built on demand, cached per index and rebuilt when getPath
 * changes, and loadBitmap decodes one frame from its path.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;

public class AnimationList extends PathProvider {

    private static final String TAG = AnimationList.class.getSimpleName();
    private final String mName;
    private final int mCount;
    private final String mSound;
    private final String mSoundFilePath;
    private final String typeName;

    /**
     * Maps a 1-based frame index to its last built path; entries are checked against the current
     * folder before reuse.
     */
    private HashMap<Integer, String> filenameCache = new HashMap<Integer, String>();

    public AnimationList(String typeName, String name, int count, PathProvider path, File soundFilePath) {
        super(path);
        this.mName = name;
        this.mCount = count;
        // Without a sound file, both the sound name and its path stay null.
        if (soundFilePath != null) {
            this.mSound = soundFilePath.getName();
            this.mSoundFilePath = soundFilePath.getPath();
        } else {
            this.mSound = null;
            this.mSoundFilePath = null;
        }
        this.typeName = typeName;
    }

    public String getAnimationTypeName() {
        return typeName;
    }

    @Override
    public String getName() {
        return mName;
    }

    public int getCount() {
        return mCount;
    }

    public String getPathFormat() {
        // The doubled percent survives formatting, so a path "/a/run" gives "/a/run/%03d.jpg",
        // ready for a later format with a frame number.
        return String.format("%s/%%03d.jpg", getPath());
    }

    public String getSound() {
        return mSound;
    }

    public String getSoundFilePath() {
        return mSoundFilePath;
    }

    /**
     * Frames are 1-based: indexes outside 1..count give null. Built paths are cached per index
     * and built anew once the base folder changes (another skin).
     */
    private String getFileName(int index) {
        String result = null;
        if (index > 0 && index <= mCount) {
            // Example: cached "/a/skin1/007.jpg" is reused while getPath is "/a/skin1"; once it is
            // "/a/skin2", the prefix fails and "/a/skin2/007.jpg" replaces the entry.
            if (filenameCache.containsKey(index) && filenameCache.get(index).startsWith(getPath() + "/"))
                result = filenameCache.get(index);
            else {
                result = String.format("%s/%03d.jpg", getPath(), index);
                filenameCache.put(index, result);
            }

        }
        return result;
    }


    /**
     * Loads the frame image with the given 1-based index.
     */
    public Bitmap loadBitmap(Context context, int index, BitmapFactory.Options opts) {
        return BitmapFactory.decodeFile(getFileName(index), opts);
    }
}
