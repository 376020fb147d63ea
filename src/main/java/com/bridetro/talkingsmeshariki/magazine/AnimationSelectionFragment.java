/*
 * A shop page for purchasable animations: a ViewPager of preview pages, arrow buttons, the coin
 * balance, and a lower panel that swaps between an apply/buy panel and a download-progress panel.
 * Pages report their ImageViews through onPreviewLoaded and onPreviewUnloaded into mImageViews,
 * indexed by position. When paging settles on a page whose view is known, the view is hidden and
 * an AnimationPreview plays on the animation engine's surface; dragging stops it and shows every
 * known view again. A HandlerThread made in onCreateView serves the previews and is ended in
 * onDestroyView. Panels answer through onProductAction, and a page whose scene is not started
 * empties the back stack in onCreate.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.AnimationInfo;
import com.bridetro.talkingsmeshariki.animation.auxanimation.AuxAnimationManager;
import com.bridetro.talkingsmeshariki.animation.preview.AnimationPreview;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.download.Downloads;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductCategory;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.purchases.PurchaseController;
import com.bridetro.talkingsmeshariki.skins.Skin;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.util.ApplicationConstants;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.ArrayList;

public class AnimationSelectionFragment extends Fragment implements View.OnClickListener, 
                                                                    ViewPager.OnPageChangeListener, 
                                                                    ProductActionListener, 
                                                                    FragmentLoadListener {
    /**
     * Both the apply panel and the download panel go into R.id.panel under this tag, so onStop
     * finds whichever one is showing.
     */
    private static final String CONTROL_FRAGMENT_TAG = "control_fragment";
    /**
     * Argument key for the animation id to open on, matched without regard to case.
     */
    public static final String EXTRA_AUX_ANIMATION_ID = "extra_aux_animation_id";

    private static final String TAG = UtensilSelectionFragment.class.getSimpleName();

    private ViewPager mViewPager;
    private AnimationsFragmentPageAdapter mAdapter;

    /**
     * Sets the page order and the index space of mImageViews; the same list object is handed to
     * the adapter.
     */
    private final ArrayList<AnimationInfo> mPurchasableAnimationInfo;
    private final AuxAnimationManager mAuxAnimationManager;
    private final SkinsManager mSkinsManager;
    private final UtensilManager mUtensilManager;
    private final AnimationEngine mAnimationEngine;
    /**
     * mProductManager and mDownloads are set only in onCreate, and only when the scene is started.
     */
    private ProductManager mProductManager;
    private Downloads mDownloads;
    
    /**
     * One slot per animation holding the ImageView its page last reported, or null while that page
     * is paused or has not reported yet.
     */
    private ArrayList<ImageView> mImageViews;
    /**
     * Each place that creates a preview stops the previous one first, so at most one runs.
     */
    private AnimationPreview mAnimationPreview;
    /**
     * Made and started in onCreateView and shared by every preview this page creates.
     */
    private HandlerThread mBitmapLoadThread;

    /**
     * Used by the framework to recreate this page. Its animations and managers belong to the scene,
     * which is not started then, so onCreate closes the page.
     */
    public AnimationSelectionFragment() {
        this(new ArrayList<AnimationInfo>(), null, null, null, null);
    }

    public AnimationSelectionFragment(ArrayList<AnimationInfo> purchasableAnimationInfo, 
                                      AuxAnimationManager auxAnimationManager,
                                      SkinsManager skinsManager,
                                      UtensilManager utensilManager,
                                      AnimationEngine animationEngine) {
        mPurchasableAnimationInfo = purchasableAnimationInfo;
        mAuxAnimationManager = auxAnimationManager;
        mSkinsManager = skinsManager;
        mUtensilManager = utensilManager;
        mAnimationEngine = animationEngine;
        
        mImageViews = new ArrayList<ImageView>();
        
        // Fills one null slot per animation so that set(position, ...) in the listener callbacks
        // stays inside the list.
        for(AnimationInfo info : purchasableAnimationInfo) {
            mImageViews.add(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();

        // A null activity is handled like a scene that is not started.
        if (activity != null && activity.isSceneStarted()) {
            mProductManager = ProductManager.getInstance(getActivity());
            mDownloads = Downloads.getInstance();
        } else {
            // popBackStackImmediate returns true while it pops, so the loop empties the back
            // stack, this page included.
            Log.v(TAG, "Scene is not started, clear backstack");
            while (getFragmentManager().popBackStackImmediate());
        }
    }

    /**
     * Returns the index of the first animation whose id equals the argument, ignoring case, else
     * 0; for example ids [a, B, c] with argument "b" give 1, while a missing argument or unknown
     * id gives 0.
     */
    private int getCurrentPositionFromArguments() {
        Bundle arguments = getArguments();

        if (arguments != null) {
            String selectedAnimation = arguments.getString(EXTRA_AUX_ANIMATION_ID);
            int defaultPosition = 0;
            for (int index = 0; index < mPurchasableAnimationInfo.size(); index++) {
                AnimationInfo animationInfo = mPurchasableAnimationInfo.get(index);

                if (animationInfo.getId().equalsIgnoreCase(selectedAnimation)) {
                    return index;
                }
            }

            return defaultPosition;
        } else {
            return 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.magazine_product_selection, null);
        // The preview plays on the character's surface under this page, so its area stays clear.
        view.findViewById(R.id.preview_area).setBackgroundResource(0);

        View closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        View rightArrowButton = view.findViewById(R.id.right_arrow_button);
        rightArrowButton.setOnClickListener(this);

        View leftArrowButton = view.findViewById(R.id.left_arrow_button);
        leftArrowButton.setOnClickListener(this);

        mViewPager = (ViewPager) view.findViewById(R.id.product_preview);
        // Started here, before any preview can be created, because both paths that make a preview
        // pass this thread to it.
        mBitmapLoadThread = new HandlerThread("bitmap load thread");
        mBitmapLoadThread.start();
        
        // This fragment is the load listener, so every page the adapter builds reports its view
        // back here.
        mAdapter = new AnimationsFragmentPageAdapter(getFragmentManager(), getResources(), mPurchasableAnimationInfo, this);
        mViewPager.setAdapter(mAdapter);
        // Set before the page-change listener is attached, so this jump does not call
        // onPageSelected(int); onResume sets up the panel instead.
        mViewPager.setCurrentItem(getCurrentPositionFromArguments());
        mViewPager.setOnPageChangeListener(this);

        updateCoins(view);

        Button refillButton = (Button) view.findViewById(R.id.refill_button);
        refillButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        StatisticsManager.getInstance(getActivity().getApplicationContext()).logView("Animation purchase");
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        if(mAnimationPreview != null) {
            // Stops the preview but keeps the reference, so onDestroyView still releases it rather
            // than quitting the thread itself.
            mAnimationPreview.stop();
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // The preview's release ends the bitmap thread too; with no preview running (none started
        // yet, or stopped by a drag) the thread is quit here.
        if (mAnimationPreview != null) {
            mAnimationPreview.release();
        } else {
            mBitmapLoadThread.quit();
        }

        mBitmapLoadThread = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the arrows and the lower panel for the current page every time this page
        // resumes, including return from another activity such as the refill screen.
        onPageSelected(getView(), mViewPager.getCurrentItem());
    }
    
    @Override
    public void onStop() {
        super.onStop();

        Fragment controlFragment = getFragmentManager().findFragmentByTag(CONTROL_FRAGMENT_TAG);

        // Only a download panel is released; the apply panel shares the tag but fails the
        // instanceof test.
        if (controlFragment != null && controlFragment instanceof DownloadProductFragment) {
            ((DownloadProductFragment) controlFragment).release();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Pops every back-stack entry, not just this page's.
        if (viewId == R.id.close_button) {
            FragmentManager fragmentManager = getFragmentManager();

            while (fragmentManager.popBackStackImmediate());
        } else if (viewId == R.id.right_arrow_button) {
            ViewPager viewPager = (ViewPager) getView().findViewById(R.id.product_preview);
            // ViewPager clamps an index past either end; the end arrows are also hidden by
            // onPageSelected.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        } else if (viewId == R.id.left_arrow_button) {
            ViewPager viewPager = (ViewPager) getView().findViewById(R.id.product_preview);
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        } else if (viewId == R.id.refill_button) {
            Intent intent = new Intent(getActivity(), CoinRefillActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Shows the apply panel for the animation at the given position.
     * @param position
     */
    private void showProductApplyPanel(int position) {
        AnimationInfo animationInfo = mPurchasableAnimationInfo.get(position);
        Product animationProduct = mProductManager.getProduct(ProductCategory.ANIMATIONS, animationInfo.getId());
        // Passes the pager's current item, the total count and whether the animation is already
        // installed to the panel.
        ApplyProductFragment applyFragment = new ApplyProductFragment(animationProduct, 
                this, false, mViewPager.getCurrentItem(), 
                mPurchasableAnimationInfo.size(),
                mAuxAnimationManager.isInstalled(animationInfo.getId()),
                false);
        
        // Replacing under the shared tag swaps out whichever panel was showing.
        getFragmentManager().beginTransaction()
            .replace(R.id.panel, applyFragment, CONTROL_FRAGMENT_TAG)
            .commit();
    }

    /**
     * Collects data to download and shows download progress.
     */
    private void showDownloadProgress(int position) {
        AnimationInfo selectedAnimation = mPurchasableAnimationInfo.get(position);
        Product animationProduct = mProductManager.getProduct(ProductCategory.ANIMATIONS, selectedAnimation.getId());

        ArrayList<String> urls = new ArrayList<String>();

        // schedule skins animations download
        for (Skin skin : mSkinsManager.getSkins()) {
            // Adds one URL per skin available to the user, built by the selected animation for
            // that skin id; for example two available skins give two URLs.
            Product skinProduct = mProductManager.getProduct(ProductCategory.SKINS, skin.getId());

            if (mProductManager.isProductAvailable(skinProduct)) {
                urls.add(selectedAnimation.getDownloadUrl(skin.getId()));
            }
        }

        // schedule utensils auxiliary animations download
        for (Utensil utensil : mUtensilManager.getUtensils()) {
            // Only utensils that have aux animations and are available add a URL, formatted with
            // the domain, utensil id and animation id in that order.
            if (utensil.hasAuxAnimations()) {
                Product utensilProduct = mProductManager.getProduct(ProductCategory.UTENSIL, utensil.getId());

                if (mProductManager.isProductAvailable(utensilProduct)) {
                    String utensilAnimationUrl = String.format(getString(R.string.utensil_aux_animation_url_format), 
                                                               ApplicationConstants.generateDomain(),
                                                               utensil.getId(),
                                                               selectedAnimation.getId());

                    urls.add(utensilAnimationUrl);
                }
            }
        }
        
        DownloadProductFragment fragment = new DownloadProductFragment(this);
        Bundle fragmentArguments = new Bundle();
        // The key is "skinId" even here, where it carries the animation's product id.
        fragmentArguments.putString("skinId", animationProduct.getId());

        // A Bundle takes a String[], so the list is copied into an array of its size; with nothing
        // available the array is empty.
        String[] urlsArray = new String[urls.size()];
        urls.toArray(urlsArray);
        fragmentArguments.putStringArray("product_download_links", urlsArray);
        fragmentArguments.putInt("extra_item_count", mPurchasableAnimationInfo.size());
        fragmentArguments.putInt("extra_current_item", position);
        
        fragment.setArguments(fragmentArguments);
        
        getFragmentManager().beginTransaction()
            .replace(R.id.panel, fragment, CONTROL_FRAGMENT_TAG)
            .commit();
    }

    public void onBuyProduct() {
        // Works on the current page's animation; only a successful buy switches to the apply panel
        // and refreshes the balance, so a failed one leaves both as they were.
        PurchaseController purchaseController = ((TalkingSmesharikiActivity) getActivity()).getPurchaseController();

        AnimationInfo animationToPurchase = mPurchasableAnimationInfo.get(mViewPager.getCurrentItem());
        Product animationProduct = mProductManager.getProduct(ProductCategory.ANIMATIONS, animationToPurchase.getId());

        if (purchaseController.buy(animationProduct)) {
            showProductApplyPanel(mViewPager.getCurrentItem());
            updateCoins(getView());
        }
    }

    private void updateCoins(View rootView) {
        TextView balanceText;
        CoinKeeper coinKeeper;

        // Called from onCreateView and after a successful purchase; onResume does not refresh it.
        balanceText = (TextView) rootView.findViewById(R.id.how_much_coins);

        // A new CoinKeeper is made for each read, and its balance becomes the shown text.
        coinKeeper = new CoinKeeper(getActivity());
        balanceText.setText(Integer.toString(coinKeeper.getBalance()));
    }

    @Override
    public void onProductAction(ProductActionListener.ProductAction productAction) {
        // Any action other than these three throws IllegalArgumentException.
        switch (productAction) {
            case PURCHASE:
                onBuyProduct();
                break;
            case DOWNLOAD:
                onDownloadProduct();
                break;
            case DOWNLOAD_CANCEL:
                // A cancelled download brings back the apply panel of the page now showing.
                showProductApplyPanel(mViewPager.getCurrentItem());
                break;
            default:
                throw new IllegalArgumentException("Unsupported action");
        }
    }

    private void onDownloadProduct() {
        showDownloadProgress(mViewPager.getCurrentItem());
    }

    /*
     * OnPageChangeListener
     */
    @Override
    public void onPageSelected(int position) {
        onPageSelected(getView(), position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int scrollState) {
        switch(scrollState) {
        // Currently page is in fully active state
        case ViewPager.SCROLL_STATE_IDLE:
            // A page that has not reported its image view yet starts its preview in
            // onPreviewLoaded once it does.
            ImageView currentImageView = mImageViews.get(mViewPager.getCurrentItem());
            if (currentImageView == null) {
                break;
            }
            // Hides the page's static image so the preview drawn on the engine's surface shows
            // through this spot.
            currentImageView.setVisibility(View.GONE);
            AnimationInfo selectionAnimationInfo = mPurchasableAnimationInfo.get(mViewPager.getCurrentItem());
            
            // Stops the running preview so only one draws on the surface.
            if(mAnimationPreview != null) {
                mAnimationPreview.stop();
                mAnimationPreview = null;
            }

            // The preview reads frames through the shared bitmap thread and the engine's animation
            // set, and draws on the engine's SurfaceHolder.
            mAnimationPreview = new AnimationPreview(getResources(), selectionAnimationInfo.getAnimationPreviewResourceId(), mAnimationEngine.getAnimationSet(), mBitmapLoadThread);
            mAnimationPreview.start(mAnimationEngine.getSurfaceHolder());
            break;
        // Currently dragging finger on screen
        case ViewPager.SCROLL_STATE_DRAGGING:
            // Dragging drops the preview, so onDestroyView then quits the thread directly.
            if(mAnimationPreview != null) {
                mAnimationPreview.stop();
                mAnimationPreview = null;
            }
            // Shows every known page image, so all pages look static while moving.
            showAdapterItems();
            
            break;
        default:
            break;
        }
    }

    /** 
     * Make all adapter items visible
     */
    private void showAdapterItems() {
        for(int i = 0; i < mPurchasableAnimationInfo.size(); i++) {
            ImageView imageView = mImageViews.get(i);
            // Null slots belong to pages that are paused or have not reported yet, and are
            // skipped.
            if(imageView != null) {
                imageView.setVisibility(View.VISIBLE);
            }
        }        
    }

    /**
     * Shows specific panels depending on item selected. Shows arrows as well.
     * @param view
     * @param position item position
     */
    private void onPageSelected(View view, int position) {
        // Left arrow hidden on the first page and right arrow on the last; with one animation,
        // size 1 and position 0, both are hidden.
        view.findViewById(R.id.left_arrow_button).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.right_arrow_button).setVisibility(position == mPurchasableAnimationInfo.size() - 1 ? View.GONE : View.VISIBLE);

        String animationId = mPurchasableAnimationInfo.get(position).getId();
        Product product = ProductManager.getInstance(getActivity())
                .getProduct(ProductCategory.ANIMATIONS, animationId);

        // A download still running for this product id brings back the progress panel, so moving
        // away and back keeps it visible; otherwise the apply panel shows.
        if (mDownloads.isDownloading(product.getId())) {
            showDownloadProgress(position);
        } else {
            showProductApplyPanel(position);
        }
    }

    
    /**
     * Builds the page with the scene's managers, stores the animation id to open on in its
     * arguments, and replaces the fragment container under the back-stack name "animations".
     */
    public static void show(ArrayList<AnimationInfo> purchasableAnimationInfo,
                            String animationId,
                            FragmentManager fragmentManager,
                            AuxAnimationManager auxAnimationManager,
                            SkinsManager skinsManager,
                            UtensilManager utensilManager,
                            AnimationEngine animationEngine) {
        AnimationSelectionFragment animationSelectionFragment = new AnimationSelectionFragment(purchasableAnimationInfo, 
                                                                                               auxAnimationManager,
                                                                                               skinsManager,
                                                                                               utensilManager,
                                                                                               animationEngine);

        Bundle params = new Bundle();
        params.putString(EXTRA_AUX_ANIMATION_ID, animationId);
        animationSelectionFragment.setArguments(params);

        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, animationSelectionFragment)
                .addToBackStack("animations")
                .commit();
    }

    @Override
    public void onPreviewLoaded(int position, ImageView imageView) {
        // Starts a preview only when the current page reports a non-null view into an empty slot;
        // for example on first open page 0 resumes with slot 0 null, so its image is hidden and
        // its preview starts, while other pages only record their view.
        boolean isCurrentPage = (position == mViewPager.getCurrentItem());
        boolean isFirstLoad = (mImageViews.get(position) == null);
        
        if(isFirstLoad && isCurrentPage && (imageView != null)) {
            imageView.setVisibility(View.GONE);
            
            AnimationInfo selectionAnimationInfo = mPurchasableAnimationInfo.get(mViewPager.getCurrentItem());
            
            if(mAnimationPreview != null) {
                mAnimationPreview.stop();
                mAnimationPreview = null;
            }

            // getResources needs an attached activity; when detached the method returns before the
            // view is recorded, with the old preview already stopped.
            if(getActivity() == null) {
                return;
            }

            mAnimationPreview = new AnimationPreview(getResources(), selectionAnimationInfo.getAnimationPreviewResourceId(), mAnimationEngine.getAnimationSet(), mBitmapLoadThread);
            mAnimationPreview.start(mAnimationEngine.getSurfaceHolder());
        }
                
        // Recorded on every report, so settling on this page later finds the view to hide.
        mImageViews.set(position, imageView);
    }


    @Override
    public void onPreviewUnloaded(int position) {
        // An emptied slot makes this position's next report count as a first load again.
        mImageViews.set(position, null);
    }
    
}
