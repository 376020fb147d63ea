/*
 * Decodes animation frames and their utensil layer images on its own looper thread, then reports
 * them to a listener on that thread. A request carries either an animation list with a frame index
 * or a path to a listening image. Each requested layer gets an image from the matching path under
 * the utensils directory. When buffer reuse is on, the main frame and each layer decode into one
 * of two preallocated bitmaps chosen by sBufferIndex, which flips after every processed request;
 * otherwise the main decode gets a scratch byte array. init must have run before posting, or
 * requests are dropped.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LoadExecutor extends SerialExecutor {

    /**
     * Called on the loader thread, and only when the main bitmap decoded; listening is true for
     * requests made with a listening path.
     */
    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap, List<AnimationLayer> animationLayers, boolean listening);
    }

    private static final int LOAD_MSG = 1;
    private static final int DESTROY_MSG = 2;

    private static final String TAG = LoadExecutor.class.getSimpleName();

    private final Context context;

    private final BitmapFactory.Options mLayerOptions;

    private final boolean mIsBufferReuseSupported;

    private final String mUtensilRootPath;

    /**
     * For listening requests the animation list is null and the index is -1.
     */
    private static class LoadRequest {
        private final AnimationList mAnimationList;
        private final int mIndex;
        private final List<AnimationLayer> mAnimationLayers;
        private final String mListeningPath;

        public LoadRequest(AnimationList animationList, int index, List<AnimationLayer> layers,
                String listeningPath) {
            mAnimationList = animationList;
            mIndex = index;
            mAnimationLayers = layers;
            mListeningPath = listeningPath;
        }
    }

    private class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Recycling runs on the loader thread, after load messages queued before it.
            if (msg.what == DESTROY_MSG) {
                if (mTempBuffers != null) {
                    for (Bitmap buffer : mTempBuffers) {
                        buffer.recycle();
                    }
                    mTempBuffers = null;
                }
            } else if (msg.what == LOAD_MSG && !hasMessages(LOAD_MSG)) {
                // only the most recent pending load request is processed
                LoadRequest request = (LoadRequest) msg.obj;
                AnimationList animationList = request.mAnimationList;
                int index = request.mIndex;

                // Decodes into the slot not handed out by the previous request, so the frame being
                // shown is not overwritten.
                if (mIsBufferReuseSupported) {
                    mOptions.inBitmap = mTempBuffers[sBufferIndex];
                }
                Bitmap bitmap;
                // A listening request decodes the file directly; otherwise the animation list
                // loads the frame at the index.
                if (request.mListeningPath != null) {
                    bitmap = BitmapFactory.decodeFile(request.mListeningPath, mOptions);
                } else {
                    bitmap = animationList.loadBitmap(context, index, mOptions);
                }
                if (bitmap == null) {
                    Log.w(TAG, "handleMessage: bitmap null for index=%d %s",
                            index, request.mListeningPath != null ? request.mListeningPath : "");
                }
                // Path choice per layer: a listening request uses name/listening.png unless the
                // layer is single-frame; single-frame layers always use name/name.png; otherwise
                // frame 7 of a list with relative path idle gives name/idle/007.png.
                for (AnimationLayer animationLayer : request.mAnimationLayers) {
                    String path;
                    if (request.mListeningPath != null && !animationLayer.isSingleFrameAnimation()) {
                        path = String.format("%s/%s/listening.png", mUtensilRootPath,
                                animationLayer.getName());
                    } else if (animationLayer.isSingleFrameAnimation()) {
                        path = String.format("%s/%s/%s.png", mUtensilRootPath, animationLayer.getName(),
                                animationLayer.getName());
                    } else {
                        path = String.format("%s/%s/%s/%03d.png", mUtensilRootPath, animationLayer.getName(),
                                         animationList.getRelativePath(), index);
                    }
                    // Per-layer buffers are created the first time a layer name is seen, sized by
                    // a bounds-only decode of its current image.
                    if (mLayerTempBuffers != null && mIsBufferReuseSupported) {
                        Bitmap[] tempBuffers;
                        if (!mLayerTempBuffers.containsKey(animationLayer.getName())) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            options.inScaled = false;
                            BitmapFactory.decodeFile(path, options);
                            int width = options.outWidth;
                            int height = options.outHeight;
                            // Two buffers per layer, alternated by sBufferIndex, so the bitmap
                            // being shown is not overwritten by the next decode. A missing or
                            // undecodable image has no bounds: it is decoded without a buffer, and
                            // the layer's next image is measured instead.
                            if (width > 0 && height > 0) {
                                tempBuffers = new Bitmap[]{
                                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888),
                                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                };
                                mLayerTempBuffers.put(animationLayer.getName(), tempBuffers);
                            } else {
                                tempBuffers = new Bitmap[2];
                            }
                        } else {
                            tempBuffers = mLayerTempBuffers.get(animationLayer.getName());
                        }
                        // mLayerOptions is shared by all layers, so inBitmap is set again for each
                        // one; when reuse is off it stays unset.
                        mLayerOptions.inBitmap = tempBuffers[sBufferIndex];
                    }
                    // A failed decode still stores null on the layer, replacing any earlier
                    // bitmap.
                    Bitmap layer = BitmapFactory.decodeFile(path, mLayerOptions);
                    if (layer == null) {
                        Log.e(TAG, "handleMessage: unable to load " + path);
                    }
                    animationLayer.setBitmap(layer);
                }
                // Flipped once per request, after all decodes, so the main frame and every layer
                // use the same slot.
                if (mIsBufferReuseSupported) {
                    increaseBufferIndex();
                }
                // Layers have already received their bitmaps even when the listener is not told
                // because the main bitmap is null.
                if (bitmap != null && listener != null) {
                    listener.onBitmapLoaded(bitmap, request.mAnimationLayers, request.mListeningPath
                            != null);
                }
            }
            super.handleMessage(msg);
        }
    }

    private final OnBitmapLoadedListener listener;
    private final BitmapFactory.Options mOptions;
    private final AnimationSet mAnimationSet;

    /**
     * Two main-frame buffers, each the width and height of the animation set.
     */
    private Bitmap[] mTempBuffers;
    /**
     * Static, so every LoadExecutor instance shares the same slot index.
     */
    private static int sBufferIndex = 0;
    /**
     * Two buffers per layer name, or absent until that layer's image has been measured.
     */
    private ConcurrentHashMap<String, Bitmap[]> mLayerTempBuffers;

    /**
     * Goes through the queue so the buffers are recycled on the thread that decodes into them.
     */
    public void postDestroy() {
        handler.obtainMessage(DESTROY_MSG).sendToTarget();

    }

    public LoadExecutor(Context context,
            OnBitmapLoadedListener listener,
            boolean bufferReuseSupported,
            final AnimationSet animationSet) {
        super(TAG);
        this.listener = listener;
        this.context = context;
        mOptions = new BitmapFactory.Options();
        mUtensilRootPath = new File(context.getExternalFilesDir(null),
                "animations/utensils").getAbsolutePath();
        mIsBufferReuseSupported = bufferReuseSupported;
        mOptions.inScaled = false;
        mOptions.inInputShareable = true;
        mOptions.inSampleSize = 1;
        mLayerOptions = new BitmapFactory.Options();
        mLayerOptions.inScaled = false;
        mLayerOptions.inInputShareable = true;
        mLayerOptions.inSampleSize = 1;
        mAnimationSet = animationSet;
        if (mIsBufferReuseSupported) {
            mOptions.inMutable = true;
            if (mTempBuffers == null) {
                mTempBuffers = new Bitmap[2];
                mTempBuffers[0] = Bitmap.createBitmap(animationSet.getWidth(),
                        animationSet.getHeight(), Bitmap.Config.ARGB_8888);
                mTempBuffers[1] = Bitmap.createBitmap(animationSet.getWidth(),
                        animationSet.getHeight(), Bitmap.Config.ARGB_8888);
            }
            mLayerOptions.inMutable = true;
            mLayerTempBuffers = new ConcurrentHashMap<String, Bitmap[]>();
        } else {
            // Scratch space of three bytes per pixel; e.g. 480 by 800 gives 1,152,000 bytes.
            mOptions.inTempStorage = new byte[animationSet.getHeight() * animationSet.getWidth() * 3];
        }
    }

    /**
     * Silently ignored when the handler does not exist yet, that is before init.
     */
    public void postLoadBitmap(AnimationList animationList, int index,
            List<AnimationLayer> layers) {
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(LOAD_MSG, new LoadRequest(animationList,
                    index, layers, null)));
    }

    public void postLoadBitmap(String listeningPath, List<AnimationLayer> layers) {
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(LOAD_MSG, new LoadRequest(null, -1,
                    layers, listeningPath)));
    }

    @Override
    protected Handler createHandler() {
        return new LoadHandler();
    }

    /**
     * Cycles 0, 1, 0 with two buffers; called only when reuse is on.
     */
    private void increaseBufferIndex() {
        ++sBufferIndex;
        if (sBufferIndex == mTempBuffers.length) {
            sBufferIndex = 0;
        }
    }

    /**
     * Layer names missing from the list lose their buffers, so a layer that comes back is measured
     * again. ConcurrentHashMap allows the removal while its key set is being iterated.
     */
    public void updateLayerBuffers(ArrayList<String> layers) {
        if (mIsBufferReuseSupported) {
            for (String name : mLayerTempBuffers.keySet()) {
                if (!layers.contains(name)) {
                    Bitmap buffers[] = mLayerTempBuffers.get(name);
                    for (Bitmap bitmap : buffers) {
                    }
                    mLayerTempBuffers.remove(name);
                }
            }
        }
    }
}
