/*
 * Holds the fields of one video as plain mutable state with getters and setters, and every numeric
 * field starts at -1 to mark a value that was never set. equals and hashCode rest on the id, so
 * items with the same id count as equal. That lets list contains and remove in the favorites store
 * match items parsed back from disk against ones held in memory.
 */
package com.bridetro.youtube.video;

import android.graphics.Bitmap;

import java.sql.Date;

/**
 * VideoItem contains Video structure for our application
 * 
 */
public class VideoItem {

    private String mAuthor;
    private String mTitle;
    private String mDescription;
    /**
     * toString treats this as milliseconds since the epoch by passing it to java.sql.Date.
     */
    private long mPublished = -1;
    private int mDuration = -1;
    private String mVideoUrl;
    private String mImageUrl;
    private String mId;
    /**
     * Set by the image download task only after a successful download, so null means there is no
     * local copy.
     */
    private String mImageLocalPath;
    private int mLikes = -1;
    private int mDislikes = -1;
    private long mViewCount = -1;

    public VideoItem() {
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String descr) {
        mDescription = descr;
    }

    public long getPublishDate() {
        return mPublished;
    }

    public void setPublishDate(long date) {
        mPublished = date;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String url) {
        mImageUrl = url;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String url) {
        mVideoUrl = url;
    }

    public String getImageLocalPath() {
        return mImageLocalPath;
    }

    public Bitmap getBitmap() {
        return null;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }


	public long getViewCount() {
		return mViewCount;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public void setImageLocalPath(String path) {
		mImageLocalPath = path;
	}

    public int getNumLikes() {
		return mLikes;
	}

	public int getNumDislikes() {
		return mDislikes;
	}

	public void setViewCount(long viewCount) {
		mViewCount = viewCount;
		
	}

	public void setNumLikes(int numLikes) {
		mLikes = numLikes;
		
	}

	public void setNumDislikes(int numDislikes) {
		mDislikes = numDislikes;
		
	}

    @Override
    public String toString() {
        // An unset publish time of -1 prints as one millisecond before the epoch.
        return "VideoItem  author =" + mAuthor + " title = " + mTitle + " description = " + mDescription
                + " published = " + new Date(mPublished).toString() + " duration = " + mDuration + " urls = "
                + mVideoUrl + ", " + mImageUrl + " id = " + mId + "("+mLikes+"/"+mDislikes+"} viewCount="+mViewCount;
    }

    /**
     * Two items are equal when this item's id is non-null and equals the other's id; otherwise it
     * falls back to identity through Object.equals. An item with a null id therefore equals only
     * itself, which matches hashCode falling back to the identity hash.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o instanceof VideoItem) {
                final VideoItem item = (VideoItem) o;
                if (mId != null && mId.equals(item.mId)) {
                    return result;
                }
            }
            result = super.equals(o);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return mId != null ? mId.hashCode() : super.hashCode();
    }
}
