/*
 * One page of the animation preview pager, showing a fixed placeholder image. Each time it resumes
 * it gives the load listener its page position and ImageView, and each time it pauses it reports
 * that position unloaded. The position lives in the arguments, while the animation and the
 * listener are plain fields set by the second constructor.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.animation.AnimationInfo;

public class AnimationPreviewFragment extends Fragment {
    private static final String TAG_ANIMATION_VIEW = "ANIMATION_PREVIEW";
    private static final String TAG = AnimationPreviewFragment.class.getSimpleName();

    private SurfaceHolder mSurfaceHolder;
    private boolean isSurfaceActive = false;

    private static final String KEY_POSITION = "key_position";

    private AnimationInfo mSelectionAnimation;
    private FragmentLoadListener mLoadListener;

    private ImageView mImageView;

    /**
     * Used by the framework to recreate this page; the position is then read from the arguments,
     * and there is no listener to report to.
     */
    public AnimationPreviewFragment() {
    }

    /**
     * Stores the position in the arguments, where it is kept when the framework recreates the
     * page; the animation and the listener are not.
     */
    public AnimationPreviewFragment(AnimationInfo selectionAnimation, int position, FragmentLoadListener loadListener) {
        mSelectionAnimation = selectionAnimation;
        mLoadListener = loadListener;
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_POSITION, position);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.animation_preview_item_fragment, null);

        mImageView = (ImageView) rootView.findViewById(R.id.imageView);
        // The same drawable is set for every page, whatever its animation.
        mImageView.setImageResource(R.drawable.ball_and_glass_1);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLoadListener != null) {
            // Reports on every resume, not just the first, because each pause clears the
            // listener's slot for this position.
            mLoadListener.onPreviewLoaded(getArguments().getInt(KEY_POSITION), mImageView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLoadListener != null) {
            // Lets the listener forget this page's view, so a paused page's view is no longer
            // hidden or shown by it.
            mLoadListener.onPreviewUnloaded(getArguments().getInt(KEY_POSITION));
        }
    }

    public ImageView getImageView() {
        return mImageView;
    }

}
