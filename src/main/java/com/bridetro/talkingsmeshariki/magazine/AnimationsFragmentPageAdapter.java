/*
 * Supplies the animation pager's pages: one AnimationPreviewFragment per entry of the shared
 * animation list, built anew on each getItem with its position and the load listener. As a
 * FragmentStatePagerAdapter it lets pages out of range be destroyed, keeping only their saved
 * state, so pages come and go and report through the listener as they resume and pause.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bridetro.talkingsmeshariki.animation.AnimationInfo;

import java.util.ArrayList;

public class AnimationsFragmentPageAdapter extends FragmentStatePagerAdapter {
    private final Resources mResources;
    private final ArrayList<AnimationInfo> mPurchasableAnimationInfo;

    private final FragmentLoadListener mLoadListener;
    
    public AnimationsFragmentPageAdapter(FragmentManager fragmentManager, 
                                    Resources resources,
                                    ArrayList<AnimationInfo> purchasableAnimationInfo,
                                    FragmentLoadListener loadListener) {
        super(fragmentManager);
        mResources = resources;
        mPurchasableAnimationInfo = purchasableAnimationInfo;
        mLoadListener = loadListener;
    }
    
    @Override
    public Fragment getItem(int position) {
        AnimationInfo selectionAnimation = mPurchasableAnimationInfo.get(position);

        // Every page gets the same listener, so all reports reach one object keyed by position.
        return new AnimationPreviewFragment(selectionAnimation, 
                                            position,
                                            mLoadListener);
    }

    @Override
    public int getCount() {
        // Reads the size on each call, so the count follows the list passed in.
        return mPurchasableAnimationInfo.size();
    }
}
