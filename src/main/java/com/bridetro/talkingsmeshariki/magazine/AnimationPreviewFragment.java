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

/**
 * One page of the animation pager; reports its image view to the listener while resumed so the
 * owner can hide it behind the live preview.
 */
public class AnimationPreviewFragment extends Fragment {
    private static final String TAG_ANIMATION_VIEW = "ANIMATION_PREVIEW";
    private static final String TAG = AnimationPreviewFragment.class.getSimpleName();

    private SurfaceHolder mSurfaceHolder;
    private boolean isSurfaceActive = false;

    private final AnimationInfo mSelectionAnimation;
    private final int mPosition;
    private final FragmentLoadListener mLoadListener;

    private ImageView mImageView;

    public AnimationPreviewFragment(AnimationInfo selectionAnimation, int position, FragmentLoadListener loadListener) {
        mSelectionAnimation = selectionAnimation;
        mPosition = position;
        mLoadListener = loadListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.animation_preview_item_fragment, null);

        mImageView = (ImageView) rootView.findViewById(R.id.imageView);
        mImageView.setImageResource(R.drawable.ball_and_glass_1);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, not just the first, and the image view passed is the one from
        // onCreateView.
        mLoadListener.onPreviewLoaded(mPosition, mImageView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the listener to forget this position's view, so no stale view is hidden or shown
        // later.
        mLoadListener.onPreviewUnloaded(mPosition);
    }

    public ImageView getImageView() {
        return mImageView;
    }

}
