/*
 * Describes one contiguous run of frames from a single animation list, from a start index to an
 * inclusive finish index, together with the overlay layers drawn on top. VideoFragment creates a
 * run with start and finish equal and then moves the finish forward with setFinishFrameIndex as
 * frames are logged. canBeAppendedBy decides whether a new frame may extend the run.
 * createComposition renders one frame of the run into a temporary JPEG that GenerateVideoTask
 * decodes and encodes.
 */
package com.bridetro.talkingsmeshariki.video.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bridetro.talkingsmeshariki.animation.AnimationLayer;
import com.bridetro.talkingsmeshariki.animation.AnimationList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class FramesSet {

    private AnimationList mAnimationList;
    private int mStartFrameIndex;
    private int mFinishFrameIndex;
    private List<AnimationLayer> mAnimationLayers;

    public FramesSet(AnimationList animationList, List<AnimationLayer> animationLayers,
            int startFrameIndex) {
        mAnimationList = animationList;
        mStartFrameIndex = startFrameIndex;
        mFinishFrameIndex = startFrameIndex;
        mAnimationLayers = animationLayers;
    }

    public void setFinishFrameIndex(int finishFrameIndex) {
        mFinishFrameIndex = finishFrameIndex;
    }

    public String getPathFormat() {
        return mAnimationList.getPathFormat();
    }

    public int getStartFrameIndex() {
        return mStartFrameIndex;
    }

    public int getFinishFrameIndex() {
        return mFinishFrameIndex;
    }

    public int getFullAnimationFramesCount() {
        return mAnimationList.getCount();
    }

    /**
     * Needs the same animation type and name and a frame strictly after the current finish. Gaps
     * are allowed: with finish 4, frame 9 is accepted and the run becomes start..9.
     */
    public boolean canBeAppendedBy(AnimationList animationList, int frameIndex) {
        return mAnimationList.getAnimationTypeName().equals(animationList.getAnimationTypeName())
                && mAnimationList.getName().equals(animationList.getName())
                && mFinishFrameIndex < frameIndex;
    }

    public AnimationList getAnimationList() {
        return mAnimationList;
    }

    public String dump() {
        return String.format("Animation list: [%s], start [%d], finish [%d]",
                mAnimationList.getPathFormat(), mStartFrameIndex, mFinishFrameIndex);
    }

    public List<AnimationLayer> getAnimationLayers() {
        return mAnimationLayers;
    }

    /**
     * Draws the base frame, then each layer at its offset, and writes the result to a JPEG file.
     * Each call reuses the same file, so the returned path is valid only until the next call; it
     * is null when the file cannot be written.
     */
    public String createComposition(Context context, int frameIndex) {

        Bitmap bitmap = mAnimationList.loadBitmap(context, frameIndex, new BitmapFactory.Options());
        // Draws onto a new mutable bitmap of the same size and config, because decoded bitmaps are
        // immutable by default; the source is freed once copied.
        Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        Paint paint = new Paint();
        Canvas canvas = new Canvas(b);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();

        String utensilRootPath = new File(context.getExternalFilesDir(null),
                "animations/utensils").getAbsolutePath();
        String filePath;
        // Layers are drawn in list order, so later layers cover earlier ones. A single-frame layer
        // uses root/name/name.png; otherwise the image is per frame, e.g. frame 7 with relative
        // path p gives root/name/p/007.png.
        for (AnimationLayer layer : mAnimationLayers) {
            if (layer.isSingleFrameAnimation()) {
                filePath = String.format("%s/%s/%s.png", utensilRootPath, layer.getName(),
                        layer.getName());

            } else {
                filePath = String.format("%s/%s/%s/%03d.png", utensilRootPath, layer.getName(),
                        mAnimationList.getRelativePath(), frameIndex);

            }

            bitmap = BitmapFactory.decodeFile(filePath);

            canvas.drawBitmap(bitmap, layer.getLeft(), layer.getTop(), paint);
            bitmap.recycle();
        }

        File f = new File(context.getExternalFilesDir(null), "tmp.jpg");
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
            // Quality 100 keeps JPEG loss low, since the image is decoded again and encoded to
            // H.264 afterwards.
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // No path for a frame that was not written, so no stale image is used.
            f = null;
        }
        b.recycle();

        return f == null ? null : f.getAbsolutePath();
    }

}
