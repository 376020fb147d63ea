/*
 * Holds the process-wide set of tags for downloads in progress; classes in this package add and
 * remove tags, while any caller can check a tag or emptiness through the single shared instance.
 */
package com.bridetro.talkingsmeshariki.download;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Global set of currently active downloads.
 */
public final class Downloads {

    private static Downloads instance = new Downloads();

    /**
     * Copy-on-write set: reads from any thread need no locking, and adding a tag already present
     * has no effect.
     */
    private Set<String> mDownloadSet = new CopyOnWriteArraySet<String>();

    public boolean isDownloading(String tag) {
        return mDownloadSet.contains(tag);
    }

    /**
     * Returns a singleton instance.
     */
    public static Downloads getInstance() {
        return instance;
    }

    void addDownloads(String downloadTags) {
        mDownloadSet.add(downloadTags);
    }

    void removeDownloads(String downloadTags) {
        mDownloadSet.remove(downloadTags);
    }

    public boolean isEmpty() {
        return mDownloadSet.isEmpty();
    }
}
