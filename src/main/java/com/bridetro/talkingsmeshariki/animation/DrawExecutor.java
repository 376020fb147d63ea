/*
 * Draws animation frames and a splash image onto a SurfaceHolder from the serial executor's own
 * handler thread. Callers post a frame bitmap with its overlay layers, or a splash request, and
 * DrawHandler draws them in order, skipping a frame whenever a newer one is already queued. Source
 * images of mWidth by mHeight are mapped to the surface size through a matrix computed once in the
 * constructor. The splash bitmap is loaded at construction, freed at the first frame and reloaded
 * if a splash is requested again.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.List;

/**
 *
 * Description: The class for drawing on canvas.
 *
 */

public class DrawExecutor extends SerialExecutor {

    private static final String TAG = DrawExecutor.class.getSimpleName();

    private static final int DRAW_MSG = 1;

    private static final int DRAW_SPLASH_MSG = 3;

    private final SurfaceHolder holder;

    private final String mSplashPath;

    private Bitmap mSplashBitmap;

    private LayerManager mLayerManager;

    /**
     * Buffer reuse handling feature flag.
     */
    public static final boolean sIsBufferReuseSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private final int mHeight;
    private final int mWidth;

    private final int mDstHeight;
    private final int mDstWidth;
    private final Matrix mMatrix;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public DrawExecutor(final SurfaceHolder holder, Context context, int width, int height, String listeningScreenPath, String splashPath, LayerManager layerManager) {
        super(TAG);

        this.holder = holder;
        mSplashPath = splashPath;
        mSplashBitmap = BitmapFactory.decodeFile(splashPath);

        mWidth  = width;
        mHeight = height;

        // The surface frame is read only here, so the matrix fits the surface size at construction
        // and does not follow later size changes.
        final Rect frame = this.holder.getSurfaceFrame();

        mDstHeight    = frame.bottom - frame.top;
        mDstWidth     = frame.right  - frame.left;

        mMatrix = buildMatrix(mWidth, mHeight, mDstWidth, mDstHeight, false);

        mLayerManager = layerManager;
    }

    public void postDrawBitmap(
        final Bitmap bitmap, final List<AnimationLayer> animationLayers) {

        // Posting does nothing until the executor has created its handler.
        if (handler != null) {
            final Message msg = handler.obtainMessage(
                DRAW_MSG, new DrawRequest(bitmap, animationLayers));
            // Layer sizes are updated on the posting thread before the request is queued.
            mLayerManager.updateLayerSizes(animationLayers);
            handler.sendMessage(msg);
        }
    }

    public void postDrawSplash() {
        if (handler != null) {
            final Message msg = handler.obtainMessage(DRAW_SPLASH_MSG);
            handler.sendMessage(msg);
        }
    }

    @Override
    protected Handler createHandler() {
        return new DrawHandler();
    }

    private static class DrawRequest {
        private final Bitmap mBitmap;
        private final List<AnimationLayer> mAnimationLayers;

        public DrawRequest(Bitmap bitmap, List<AnimationLayer> animationLayers) {
            mBitmap = bitmap;
            mAnimationLayers = animationLayers;
        }
    }


    private class DrawHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == DRAW_MSG) {

                final DrawRequest request = (DrawRequest) msg.obj;

                // The first frame frees the splash; DRAW_SPLASH_MSG decodes it again from
                // mSplashPath when needed.
                if (mSplashBitmap != null) {
                    mSplashBitmap.recycle();
                    mSplashBitmap = null;
                }
                final Bitmap bitmap = request.mBitmap;
                final List<AnimationLayer> layers = request.mAnimationLayers;

                if (bitmap != null) {
                    // If another frame is already queued, this one is skipped so drawing catches
                    // up, but its layer bitmaps are still recycled below.
                    if (!hasMessages(DRAW_MSG)) {

                        drawBitmap(bitmap, layers);

                    } else {

                        Log.w(TAG, "skip");
                    }

                    if (!bitmap.isRecycled()) {
                    }
                    List<AnimationLayer> animationLayers = request.mAnimationLayers;
                    if (animationLayers != null) {
                        // Layer bitmaps are recycled after each request whether or not it was
                        // drawn; the frame bitmap itself is not recycled here.
                        for (AnimationLayer animationLayer : animationLayers) {
                            animationLayer.recycleBitmap();
                        }
                    }
                }

            } else if (msg.what == DRAW_SPLASH_MSG) {
                if (mSplashBitmap == null)
                    mSplashBitmap = BitmapFactory.decodeFile(mSplashPath);
                if (mSplashBitmap != null)
                    drawBitmap(mSplashBitmap, null);
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Chooses width-only scaling when the source is narrower than the surface but at least as
     * tall, and otherwise the fill of the five-argument getMatrix. For 480x800 onto 720x800 the
     * width path applies with a scale of 1.5.
     */
    public static Matrix buildMatrix(int w, int h, int dw, int dh, boolean isTablet) {

        boolean isNeedScale = w < dw && h >= dh;

        Matrix m;

        // scales an image by width only if the width alone is lesser then destination
        // saves original ratio
        if (isNeedScale) {
            m = getMatrix(w, dw);
        }
        else {
            m = getMatrix(w, h, dw, dh, isTablet);
        }

        return m;
    }

    private void drawBitmap(Bitmap bitmap, List<AnimationLayer> layers) {

        // lockCanvas returns null while the surface is not ready; then nothing is drawn or posted
        // and the frame is lost.
        final Canvas canvas = holder.lockCanvas();
        synchronized (holder) {


            if (canvas != null) {

                if (bitmap != null) {

                    if (mMatrix == null && !bitmap.isRecycled()) {
                        // Unscaled, centred horizontally and top-aligned; the layers get the same
                        // horizontal offset.
                        canvas.drawBitmap(bitmap, (mDstWidth - mWidth) / 2, 0, paint);

                        if (layers != null) {
                            for (AnimationLayer layer : layers) {
                                if (layer.getBitmap() != null) {
                                    canvas.drawBitmap(
                                        layer.getBitmap(), layer.getLeft() + (mDstWidth - mWidth) / 2, layer.getTop(), paint);
                                }
                            }
                        }
                    } else {
                        if (!bitmap.isRecycled()) {

                            canvas.drawBitmap(bitmap, mMatrix, paint);


                            if (layers != null) {
                                for (AnimationLayer layer : layers) {
                                    if (layer.getBitmap() != null) {
                                            canvas.drawBitmap(
                                                layer.getBitmap(),
                                                layer.getMatrix(mMatrix), paint);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        if (canvas != null)
            holder.unlockCanvasAndPost(canvas);

    }


    private static Matrix getMatrix(int w, int h, int dw, int dh, boolean isTablet) {
        Matrix m = new Matrix();

        // The larger ratio wins, so the image covers the whole surface and overflows on the other
        // axis. For 480x800 onto 1080x1920, a yRatio of 2.4 beats an xRatio of 2.25, the scaled
        // width is 1152 and diff is -36. The image is shifted 36 pixels left and cropped equally
        // on both sides, and vertically it stays top-anchored.
        float yRatio = dh / (float) h;
        float xRatio = dw / (float) w;

        float scaleRatio = 0;
        if (xRatio > yRatio) {
            scaleRatio = xRatio;
        } else if (yRatio > xRatio) {
            scaleRatio = yRatio;
        } else {
            scaleRatio = xRatio;
        }

        m.setScale(scaleRatio, scaleRatio);

        Matrix t = new Matrix();
        float scaled = scaleRatio * w;
        float diff   = (dw - scaled) / 2;
        t.preTranslate(diff, 0);

        Matrix r = new Matrix();
        // setConcat(t, m) applies the scale first and the translation second.
        r.setConcat(t, m);

        return r;
    }

    /*
     * Scales uniformly by the width ratio
     */
    public static Matrix getMatrix(int w, int dw) {
        Matrix m = new Matrix();
        float xRatio = (float)dw / (float)w;

        // diff is the small rounding leftover between dw and the scaled width. Only a positive
        // leftover shifts the image right by half of it, and integer division makes a one-pixel
        // leftover shift nothing.
        int diff = dw - Math.round(w * xRatio);

        // preTranslate followed by preScale yields translate times scale, so points are scaled
        // first and then shifted.
        m.preTranslate(diff > 0 ? diff / 2 : 0, 0);
        m.preScale(xRatio, xRatio);

        return m;
    }
}
