/*
 * Plays a looping frame animation, described by an XML resource, onto a SurfaceHolder. Each run()
 * tick does three things on the constructing thread's handler. It asks the loader thread, through
 * handleMessage, to decode the current frame, schedules the next tick after that frame's duration,
 * and draws the bitmap the loader posted back earlier, so a drawn frame is one requested on an
 * earlier tick. Where the platform allows, decoding reuses three static bitmaps shared by all
 * instances; otherwise each decoded bitmap is recycled after drawing. start() must come first,
 * stop() halts ticks, and release() frees the buffers and ends the loader thread's looper.
 */
package com.bridetro.talkingsmeshariki.animation.preview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Xml;
import android.view.SurfaceHolder;

import com.bridetro.talkingsmeshariki.animation.AnimationSet;
import com.bridetro.talkingsmeshariki.animation.DrawExecutor;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnimationPreview implements Runnable, Handler.Callback {

	private static final String TAG = AnimationPreview.class.getSimpleName();

	/**
	 * Filed contains the collection of descriptors of animation images.
	 */
	private AnimationItem[] mAnimationItems = new AnimationItem[0];
	/**
	 * The XML is read for AnimationItem elements whose src attribute is a resource reference and
	 * whose duration is an integer.
	 */
	private static final String ANIMATION_ITEM_TAG = "AnimationItem";
	private static final String SRC_ATTRIBUTE = "src";
	private static final String DURATION_ATTRIBUTE = "duration";

	/**
	 * Current index of animation image.
	 */
	private int mIndex = 0;
	/**
	 * Which of the three reuse buffers the last decode went into; it is read and changed only in
	 * handleMessage on the loader thread.
	 */
	private int mBufferIndex = 0;

	private final Handler mHandler;
	private final Resources mResources;

	private int mWidth;
	private int mHeight;

	/**
	 * Paint object that is used for drawing bitmaps.
	 */
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	/**
	 * Matrix for scaling.
	 */
	private Matrix mMatrix;
	private Matrix mScaleMatrix;
	private int mDstWidth;

	/**
	 * Set on the drawing thread by a Runnable the loader posts, and cleared after each draw, so
	 * each posted bitmap is drawn at most once.
	 */
	private volatile Bitmap mCurrentBitmap;
	private WeakReference<SurfaceHolder> mSurface;

	private final AnimationSet mAnimationSet;
	/**
	 * Becomes true in start() when the animation set's width differs from 853, and nothing here
	 * sets it back to false.
	 */
	private boolean mNeedScaling;
	private final Handler mBitmapLoadHandler;
	/**
	 * Decoding into an existing bitmap through inBitmap needs Honeycomb or later; below that,
	 * start() gives the decoder a temp storage array instead.
	 */
	private final boolean mIsBufferReuseSupported;

	/**
	 * Temporary buffers.
	 */
	private static Bitmap[] sTempBuffers;
	/**
	 * Options for decoding images.
	 */
	private BitmapFactory.Options mOptions;

	/**
	 * Uses as keys for messages.
	 */
	private interface MessageIds {
		int LOAD_MSG = 1;
		int RELEASE = 2;
	}

	/**
	 * Items are parsed first. The plain Handler binds to the calling thread's looper, which is
	 * where run() ticks and the bitmap hand-off later execute; the loader handler routes its
	 * messages to handleMessage on the given thread.
	 */
	public AnimationPreview(final Resources resources, final int animationItemsXmlId,
			final AnimationSet animationSet, final HandlerThread bitmapLoadThread) {
		loadAnimationItems(resources, animationItemsXmlId);
		mResources = resources;
		mHandler = new Handler();
		mAnimationSet = animationSet;
		mIsBufferReuseSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		mBitmapLoadHandler = new Handler(bitmapLoadThread.getLooper(), this);
	}

	/**
	 * Walks the parser events and keeps each AnimationItem element that has both a src resource
	 * and a duration; an element missing either reads as -1 and is skipped. A parse or IO error is
	 * logged, and the items gathered before it are kept; an empty list leaves a zero-length array,
	 * on which run() does nothing.
	 */
	private void loadAnimationItems(final Resources resources, final int animationItemsXmlId) {
		final XmlPullParser parser = resources.getXml(animationItemsXmlId);

		final ArrayList<AnimationItem> temp = new ArrayList<AnimationItem>();

		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG: {
					final String tagName = parser.getName();

					if (ANIMATION_ITEM_TAG.equals(tagName)) {
						final int src = Xml.asAttributeSet(parser).getAttributeResourceValue(null, SRC_ATTRIBUTE, -1);
						final long duration = Xml.asAttributeSet(parser).getAttributeIntValue(null, DURATION_ATTRIBUTE,
								-1);

						if (src != -1 && duration != -1) {
							temp.add(new AnimationItem(src, duration));
						}
					}
					break;
				}
				}
				event = parser.next();
			}

		} catch (final XmlPullParserException e) {
			Log.w(TAG, "unable to parse %s", e.toString());

		} catch (final IOException e) {
			Log.w(TAG, "unable to parse %s", e.toString());
		}

		// toArray with the zero-length array allocates a new array sized to the list.
		mAnimationItems = temp.toArray(mAnimationItems);
	}

	/**
	 * Only cancels pending ticks; load requests already queued still decode and post their bitmap.
	 */
	public void stop() {
		Log.v(TAG, "stop");
		mHandler.removeCallbacks(this);
	}

	/**
	 * The release message queues behind pending loads on the loader thread, so it runs after them.
	 */
	public void release() {
		if (mBitmapLoadHandler != null) {
			mBitmapLoadHandler.obtainMessage(MessageIds.RELEASE).sendToTarget();
		}
	}

	private void doRelease() {
		Log.v(TAG, "doRelease");
		if (sTempBuffers != null) {
			for (final Bitmap buffer : sTempBuffers) {
				buffer.recycle();
			}
			sTempBuffers = null;
		}
	}

	/**
	 * Resets to the first frame, sets up the decode options, treats source frames as 853 by 1280
	 * for the matrix, and runs the first tick synchronously. Buffers are created only while the
	 * static array is null, so a later instance reuses an earlier one's buffers until release.
	 */
	public void start(final SurfaceHolder holder) {
		mIndex = 0;
		mOptions = new BitmapFactory.Options();
		mOptions.inScaled = false;
		mOptions.inSampleSize = 1;
		mOptions.inInputShareable = true;
		if (mIsBufferReuseSupported) {
			if (sTempBuffers == null) {
				sTempBuffers = new Bitmap[3];
				sTempBuffers[0] = Bitmap.createBitmap(853, 1280, Bitmap.Config.ARGB_8888);
				sTempBuffers[1] = Bitmap.createBitmap(853, 1280, Bitmap.Config.ARGB_8888);
				sTempBuffers[2] = Bitmap.createBitmap(853, 1280, Bitmap.Config.ARGB_8888);
			}
			mOptions.inMutable = true;
		} else {
			mOptions.inTempStorage = new byte[853 * 1280 * 3];
		}

		mSurface = new WeakReference<SurfaceHolder>(holder);
		mHeight = 1280;
		mWidth = 853;
		// The destination size comes from the surface frame; e.g. a frame from (0,0) to
		// (1080,1920) gives 1080 wide and 1920 high.
		final Rect frame = holder.getSurfaceFrame();
		final int dstHeight = frame.bottom - frame.top;
		mDstWidth = frame.right - frame.left;
		mMatrix = DrawExecutor.buildMatrix(mWidth, mHeight, mDstWidth, dstHeight, false);
		if (mAnimationSet.getWidth() != mWidth) {
			mNeedScaling = true;
		}
		run();
	}

	/**
	 * Wraps to 0 after the last item; e.g. with four items, index 3 goes to 0.
	 */
	private void increaseIndex() {
		mIndex++;
		if (mIndex == mAnimationItems.length) {
			mIndex = 0;
		}
	}

	@Override
	public void run() {

		// If the holder was garbage-collected or there are no items, nothing is drawn and no
		// further tick is scheduled.
		if (mSurface != null && mSurface.get() != null && mAnimationItems != null && mAnimationItems.length > 0) {

			final AnimationItem item = mAnimationItems[mIndex];
			// The index travels as arg1, so the loader looks up the item itself.
			mBitmapLoadHandler.obtainMessage(MessageIds.LOAD_MSG, mIndex, 0).sendToTarget();

			final long duration = item.getDuration();

			mHandler.postDelayed(this, duration);

			increaseIndex();

			// Until the loader posts a bitmap back, a tick only requests a load.
			if (mCurrentBitmap != null) {
				final Bitmap bitmap = mCurrentBitmap;
				final SurfaceHolder holder = mSurface.get();

				Canvas c = holder.lockCanvas();

				synchronized (holder) {

					if (c != null) {
						// When there is no matrix, one scale matrix from the animation set's size
						// to the source size is built once and then reused; e.g. a width of 640
						// over 853 gives sx ≈ 0.75.
						if (mNeedScaling && mMatrix == null) {
							final float sx = ((float) mAnimationSet.getWidth()) / mWidth;
							final float sy = ((float) mAnimationSet.getHeight()) / mHeight;

							if (mScaleMatrix == null) {
								if (mMatrix != null) {
									mScaleMatrix = mMatrix;
								} else {
									mScaleMatrix = new Matrix();
								}
								mScaleMatrix.setScale(sx, sy);
							}
						}

						if (bitmap != null) {
							if (mMatrix == null) {

								if (mScaleMatrix != null) {
									c.drawBitmap(bitmap, mScaleMatrix, paint);
								} else {
									// Centres the frame horizontally without scaling; e.g. a
									// destination of 1080 and a bitmap of 853 give (1080-853)/2 =
									// 113.
									final int xStart = (mDstWidth - bitmap.getWidth()) / 2;
									c.drawBitmap(bitmap, xStart, 0, paint);
								}
							} else {
								c.drawBitmap(bitmap, mMatrix, paint);
							}
						}
					}
				}

				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}

				// Without buffer reuse each decode makes a new bitmap, so it is recycled once
				// posted; reused buffers must stay alive for later decodes.
				if (!mIsBufferReuseSupported) {
					mCurrentBitmap.recycle();
				}

				// Clearing it means a tick with no new bitmap draws nothing instead of repeating
				// the last frame.
				mCurrentBitmap = null;
			}
		}

	}

	@Override
	public boolean handleMessage(final Message msg) {
		if (msg.what == MessageIds.LOAD_MSG) {
			// After release the buffers are null, so late load requests are dropped. Without buffer
			// reuse there are no buffers, and every request is decoded.
			if (sTempBuffers != null || !mIsBufferReuseSupported) {
				final int idx = msg.arg1;
				final AnimationItem animationItem = mAnimationItems[idx];
				if (mIsBufferReuseSupported) {
					// Advances before use, so successive decodes go to buffers 1, 2, 0, 1, and so
					// on, and two decodes in a row never share a buffer.
					mBufferIndex += 1;
					if (mBufferIndex == sTempBuffers.length) {
						mBufferIndex = 0;
					}
					mOptions.inBitmap = sTempBuffers[mBufferIndex];
				}
				final Bitmap currentBitmap = BitmapFactory.decodeResource(mResources, animationItem.getResourceId(),
						mOptions);
				// The result is published on the drawing thread, where a later tick picks it up.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mCurrentBitmap = currentBitmap;
					}
				});
			} else {
				// ignore message, because static buffers deallocated
			}
		} else if (msg.what == MessageIds.RELEASE) {
			doRelease();
			// Quitting the looper ends the loader thread's message loop; messages sent after this
			// are not handled.
			if (mBitmapLoadHandler != null) {
				mBitmapLoadHandler.getLooper().quit();
			}
		}
		return true;
	}
}
