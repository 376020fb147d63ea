/*
 * Holds one drawable layer of an animation frame: a name, a left/top offset, a z value, a
 * single-frame flag and an optional bitmap. getMatrix builds the layer's draw matrix once, and
 * recycleBitmap frees the bitmap only on systems without bitmap reuse.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;

public class AnimationLayer {

    /**
     * True from API 11 on; recycleBitmap then keeps bitmaps instead of recycling them.
     */
    public static final boolean sIsBufferReuseSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    private final boolean mIsSingleFrameAnimation;
    /**
     * Built on the first getMatrix call and returned unchanged afterwards.
     */
    private Matrix mDrawMatrix;

    public String getName() {
        return mName;
    }

    public int getTop() {
        return mTop;
    }

    public int getLeft() {
        return mLeft;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    public int getZ() {
        return mZ;
    }

    public boolean isSingleFrameAnimation() {
        return mIsSingleFrameAnimation;
    }

    private String mName;
    private final int mTop;
    private final int mLeft;

    private Bitmap mBitmap;
    private final int mZ;

    public AnimationLayer(String name, int top, int left, int z, boolean isSingleFrameAnimation) {
        mName = name;
        mTop = top;
        mLeft = left;
        mZ = z;
        mIsSingleFrameAnimation = isSingleFrameAnimation;
    }

    /**
     * Copies name, offsets, z and the single-frame flag; the bitmap and draw matrix start empty in
     * the copy.
     */
    public AnimationLayer(AnimationLayer animationLayer) {
        this(animationLayer.getName(), animationLayer.getTop(), animationLayer.getLeft(), animationLayer.getZ(), animationLayer.isSingleFrameAnimation());
    }

    // Where bitmaps can be reused (sIsBufferReuseSupported) the bitmap is kept; otherwise it is recycled.
    public void recycleBitmap() {
        if (mBitmap != null && !sIsBufferReuseSupported) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }

    /**
     * Later calls ignore their argument and return the first matrix. The result is frame ×
     * translate(left, top): with left 10, top 20 and a frame matrix scaling by 2, the layer's
     * point (0,0) is drawn at (20,40).
     */
    public Matrix getMatrix(Matrix animationFrameMatrix) {
        if (mDrawMatrix == null) {
            mDrawMatrix = new Matrix();
            mDrawMatrix.preConcat(animationFrameMatrix);
            mDrawMatrix.preTranslate(mLeft, mTop);
        }
        return mDrawMatrix;
    }
}
