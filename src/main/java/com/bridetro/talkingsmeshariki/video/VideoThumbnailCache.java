/*
 * Turns a VideoItem's downloaded image file into a cropped thumbnail off the UI thread. load
 * records the item and queues a decode message. handleMessage runs on the worker looper: it
 * decodes, crops, stores a weak reference and reports through the listener. getBitmap reads the
 * map from the caller's thread, and destroy queues a message that quits the worker looper.
 */
package com.bridetro.talkingsmeshariki.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.youtube.video.VideoItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes thumbnails on its own HandlerThread and keeps them through weak references, so the
 * system can reclaim bitmaps and they are decoded again later. The map is used from both the UI
 * thread and the worker thread, so it is synchronized.
 */
public class VideoThumbnailCache implements Handler.Callback{
	
	private static final String TAG = VideoThumbnailCache.class.getSimpleName();
	private static final int DECODE_MESSAGE_ID = 1;
	private static final int DESTROY_MESSAGE_ID = 2;
	private Handler mHandler;
	/**
	 * A key with a null value marks an item that was requested or whose decode failed; a key whose
	 * reference was cleared was decoded and then reclaimed.
	 */
	private Map<VideoItem, WeakReference<Bitmap>> mVideoThumbnails;
	private VideoThumbnailCacheListener mListener;

	public VideoThumbnailCache(VideoThumbnailCacheListener listener) {
		mListener = listener;
		mVideoThumbnails = Collections.synchronizedMap(new HashMap<VideoItem, WeakReference<Bitmap>>());
		HandlerThread handlerThread = new HandlerThread("thumbnail loading thread");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper(), this);
	}

	public Bitmap getBitmap(VideoItem item){
		Log.v(TAG, "getBitmap: item=%s", item.toString());
		WeakReference<Bitmap> bitmap = mVideoThumbnails.get(item);
		Bitmap resultBitmap = null;
		if (bitmap != null) {
			if (bitmap.get() == null) {
				Log.v(TAG, "getBitmap: image destroyed");
			} else {
				resultBitmap = bitmap.get();
			}
		}
		return resultBitmap;
	}

	/**
	 * Both branches queue a decode; handleMessage skips the work when a live bitmap is already
	 * stored.
	 */
	public void load(VideoItem item) {
		Log.v(TAG, "load: item=%s", item.toString());
		final WeakReference<Bitmap> bitmap = mVideoThumbnails.get(item);
		if (bitmap == null) {
			mVideoThumbnails.put(item, null);
			mHandler.obtainMessage(DECODE_MESSAGE_ID, item).sendToTarget();
		} else {
			mHandler.obtainMessage(DECODE_MESSAGE_ID, item).sendToTarget();
		}

	}
	
	/**
	 * Goes through the same queue as decode messages, so decodes queued before it are handled
	 * before the looper quits.
	 */
	public void destroy() {
		mHandler.obtainMessage(DESTROY_MESSAGE_ID).sendToTarget();
	}

	@Override
	public boolean handleMessage(Message msg) {

		if (msg.what == DESTROY_MESSAGE_ID) {
			mHandler.getLooper().quit();
		} else {

			final VideoItem item = (VideoItem) msg.obj;
			Log.v(TAG, "handleMessage: item=%s", item);
			final WeakReference<Bitmap> bitmapReference = mVideoThumbnails.get(item);

			// Already decoded, e.g. a second load for the same item queued before the first decode
			// finished, so success is reported without decoding again.
			if (bitmapReference != null && bitmapReference.get() != null) {
				mListener.onImageDecoded(item, null);
			} else {
				// getImageLocalPath must be non-null here, since File throws NullPointerException
				// for a null path.
				File file = new File(item.getImageLocalPath());
				if (!file.exists()) {
					Log.w(TAG, "handleMessage: file does NOT exist");
					mVideoThumbnails.put(item, null);
					mListener.onImageDecodeError(item);
					return true;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(item.getImageLocalPath());
				if (bitmap == null) {
					Log.w(TAG, "handleMessage: unable to decode %s", item.getImageLocalPath());
					mVideoThumbnails.put(item, null);
					mListener.onImageDecodeError(item);
					return true;
				}
				// crop a 60x90 region starting at x=30 out of the decoded image
				Bitmap resized = Bitmap.createBitmap(bitmap, 30, 0, 60, 90);
				// The crop above needs the decoded image to be at least 90 pixels wide and 90
				// tall, or createBitmap throws; the full decode is recycled only when the crop is
				// a separate object.
				if (bitmap != resized) {
					bitmap.recycle();
				}

				if (resized != null) {
					mVideoThumbnails.put(item, new WeakReference<Bitmap>(resized));
					mListener.onImageDecoded(item ,null);
				} else {
					Log.w(TAG, "handleMessage: unable to resize decoded image %s" , item.getImageLocalPath());
					mVideoThumbnails.put(item, null);
					mListener.onImageDecodeError(item);
				}
			}
		}
		
		return true;
	}
}
