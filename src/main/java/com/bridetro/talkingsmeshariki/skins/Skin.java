package com.bridetro.talkingsmeshariki.skins;

/**
 * Holds one skin: its id, title string resource, download link and preview image resource, all set
 * at construction.
 */
public class Skin {

    private final String mId;

    /**
     * A string resource id, not the title text itself.
     */
    private final int mTitleTextResId;

    public String getDownloadLink() {
        return mDownloadLink;
    }

    private final String mDownloadLink;

    private int mPreviewImageId;

    public Skin(String id, int titleTextResId, String downloadLink, int previewImageId) {
        mId = id;
        mTitleTextResId = titleTextResId;
        mDownloadLink = downloadLink;
        mPreviewImageId = previewImageId;
    }

    public String getId() {
        return mId;
    }

    public int getTitleTextResId() {
        return mTitleTextResId;
    }

    public int getPreviewImageId() {
        return mPreviewImageId;
    }
}
