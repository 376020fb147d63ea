/*
 * Displays a loaded bitmap by setting the ImageView's layout width and height to the bitmap's
 * pixel size and then setting the bitmap on it. The context is held only weakly; once it has been
 * collected, the bitmap is returned without touching the view.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.lang.ref.WeakReference;

final class ResizeBitmapDisplayHandler implements BitmapDisplayer {
    private final WeakReference<Context> mContext;

    public ResizeBitmapDisplayHandler(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    @Override
    public Bitmap display(Bitmap bitmap, ImageView imageView,
            LoadedFrom loadedFrom) {
        Context context = mContext.get();
        if (context != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;

            imageView.setImageBitmap(bitmap);
        }

        return bitmap;
    }
}
