/*
 * Callbacks VideoThumbnailCache uses to report decode results, calling them from its worker
 * thread.
 */
package com.bridetro.talkingsmeshariki.video;

import android.graphics.Bitmap;

import com.bridetro.youtube.video.VideoItem;

public interface VideoThumbnailCacheListener {
	
	void onImageDecoded(VideoItem item, Bitmap bitmap);	
	void onImageDecodeError(VideoItem item);
	
}
