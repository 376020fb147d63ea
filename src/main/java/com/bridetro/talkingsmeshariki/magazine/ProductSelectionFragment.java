/*
 * Shows the skins one per page in a swipeable pager. For the page in view it puts either an
 * apply/buy panel or a download-progress panel into R.id.panel, always under one shared tag. Every
 * page change (swipes, the arrow buttons, and a manual call on start) goes through onPageSelected,
 * which asks Downloads whether that skin's product is downloading and picks the panel from the
 * answer. The panels report back through onProductAction, which routes to apply, buy, download or
 * cancel; each route finds its skin from the current pager position. The pager adapter, the panels
 * and onPageSelected all use the skin array, managers and downloads that onCreate loads only when
 * the scene is started; otherwise onCreate empties the back stack.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.animation.AnimationInfo;
import com.bridetro.talkingsmeshariki.download.Downloads;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductCategory;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.purchases.PurchaseController;
import com.bridetro.talkingsmeshariki.skins.Skin;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.ArrayList;

public class ProductSelectionFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, ProductActionListener {
    
    public static final String TAG_FRAGMENT = "skins";
    private static final String TAG = ProductSelectionFragment.class.getSimpleName();
    /**
     * Both panel fragments share this tag, so replace() swaps one for the other and onStop can
     * find whichever is showing.
     */
    private static final String CONTROL_FRAGMENT_TAG = "control_fragment";
    private ViewPager mViewPager;
    /**
     * Kept in pager order: the pager position is used as an index into this array everywhere, so
     * the array must match the adapter's count while the view exists.
     */
    private Skin[] mSkins;
    private ProductManager mProductManager;
    private SkinsManager mSkinsManager;
    /**
     * Set only when the scene is started; onPageSelected reads it with no null check.
     */
    private com.bridetro.talkingsmeshariki.download.Downloads mDownloads;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalkingSmesharikiActivity act = (TalkingSmesharikiActivity)getActivity();
        // The skin array, skins manager and downloads are loaded only in this branch.
        if(act.isSceneStarted()){
            mSkinsManager = SkinsManager.getInstance(getActivity());
            mSkins = mSkinsManager.getSkins();
            mDownloads = Downloads.getInstance();
        }else{
            Log.v(TAG, "Scene is not started, clear backstack");
            FragmentManager fm = getFragmentManager();
            while(fm.popBackStackImmediate());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.magazine_product_selection, null);
        v.findViewById(R.id.close_button).setOnClickListener(this);
        v.findViewById(R.id.right_arrow_button).setOnClickListener(this);
        v.findViewById(R.id.left_arrow_button).setOnClickListener(this);
        mViewPager = (ViewPager)v.findViewById(R.id.product_preview);
        // The adapter makes one ImageView per skin from its preview image, and takes its page
        // count from mSkins.
        mViewPager.setAdapter(new PagerAdapter() {
            
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page object, so comparing
                // references is enough.
                return view == (View)object;
            }
            
            @Override
            public int getCount() {
                return mSkins.length;
            }
            
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageResource(mSkins[position].getPreviewImageId());
                container.addView(image);
                return image;
            }
            
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view that instantiateItem added; the pager decides which pages to
                // keep alive.
                container.removeView((View)object);
            }
        });
        mProductManager = ProductManager.getInstance(getActivity());
        
        mViewPager.setOnPageChangeListener(this);
        
        return v;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered here on every start, so it is in place before the manual
        // onPageSelected call below.
        mViewPager.setOnPageChangeListener(this);
        //call onPageSelected manually for initialize control fragment
        onPageSelected(mViewPager.getCurrentItem());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        final FragmentManager fm = getFragmentManager();
        final Fragment f = fm.findFragmentByTag(CONTROL_FRAGMENT_TAG);
        // Only a DownloadProductFragment in the panel slot gets release(); an apply panel is left
        // as it is.
        if (f != null && f instanceof DownloadProductFragment) {
            DownloadProductFragment fd = (DownloadProductFragment)f;
            fd.release();
        }
    }
    
    @Override
    public void onClick(View v) {
        
        int viewId = v.getId();
        
        switch (viewId) {
            case R.id.close_button:
                FragmentManager fm = getFragmentManager();
                while(fm.popBackStackImmediate());
                break;
            case R.id.right_arrow_button:
                ViewPager vp = ((ViewPager)getView().findViewById(R.id.product_preview));
                // setCurrentItem changes the page, so the pager also calls onPageSelected, which
                // swaps the panel and arrow visibility; this branch only writes the title and
                // counter itself.
                vp.setCurrentItem(vp.getCurrentItem() + 1, true);
                TextView textView = (TextView)getView().findViewById(R.id.product_title);
                // Title and counter show the page moved to; from page 2 of 5 the counter reads
                // "3/5".
                textView.setText(mSkins[vp.getCurrentItem()].getTitleTextResId());
                TextView tv = (TextView)getView().findViewById(R.id.product_counter);
                tv.setText((vp.getCurrentItem() + 1) + "/" + mSkins.length);
                break;
            case R.id.left_arrow_button:
                ViewPager vp1 = ((ViewPager)getView().findViewById(R.id.product_preview));
                // Mirror of the right arrow: from page 3 of 5 the pager moves to index 1, and the
                // counter reads "2/5".
                vp1.setCurrentItem(vp1.getCurrentItem() - 1, true);
                TextView textView1 = (TextView)getView().findViewById(R.id.product_title);
                textView1.setText(mSkins[vp1.getCurrentItem()].getTitleTextResId());
                TextView tv1 = (TextView)getView().findViewById(R.id.product_counter);
                tv1.setText((vp1.getCurrentItem() + 1) + "/" + mSkins.length);
                break;
        }
    }
    
    /**
     * show ApplyProductFragment
     * @param id String
     */
    private void showApplySkinPanel(String id) {
        // Builds an ApplyProductFragment from the skin's product. It passes whether this skin is
        // current (ids matched without case), the page index and total, and whether the skin is
        // installed, then puts it in the panel slot.
        final Skin skin = mSkinsManager.getSkin(id);
        final Product product = mProductManager.getProduct(ProductCategory.SKINS, skin.getId());
        final ApplyProductFragment f = new ApplyProductFragment(product, this,
                mSkinsManager.getCurrentSkinId().equalsIgnoreCase(id),
                mViewPager.getCurrentItem(), mSkins.length, mSkinsManager.isSkinInstalled(id), true);
        getFragmentManager().beginTransaction().replace(R.id.panel, f, CONTROL_FRAGMENT_TAG).commit();
    }
    
    /**
     * show DownloadProductFragment
     * @param id String
     */
    private void showDownloadSkinProgress(String id) {
        // Gathers the download URLs: the skin's own link first, then one URL for this skin id from
        // each downloadable aux animation whose product is available.
        final Skin skin = mSkinsManager.getSkin(id);
        final ArrayList<String> links = new ArrayList<String>();
        links.add(skin.getDownloadLink());
        TalkingSmesharikiActivity act = (TalkingSmesharikiActivity)getActivity();
        if (act != null) {
            act.getAuxAnimationButtonsController().getAuxAnimationManager();
            AnimationInfo[] auxAnimations = act.getAuxAnimationButtonsController().getDownloadableAnimations();
            for (AnimationInfo animationInfo : auxAnimations) {
                Product animProduct = mProductManager.getProduct(ProductCategory.ANIMATIONS, animationInfo.getId());
                // Only available animations are added; with three downloadable animations of which
                // two are available, the list holds three URLs: the skin plus two.
                if (mProductManager.isProductAvailable(animProduct)) {
                    String url = animationInfo.getDownloadUrl(id);
                    links.add(url);
                }
            }
        }
        
        String[] downloadLinks = new String[links.size()];
        links.toArray(downloadLinks);
        
        final Product product = ProductManager.getInstance(getActivity()).getProduct(ProductCategory.SKINS, skin.getId());
        final DownloadProductFragment f = new DownloadProductFragment(this);
        
        final Bundle args = new Bundle();
        // This is the product id from ProductManager, the same id onPageSelected passes to
        // Downloads.isDownloading to decide whether to show this panel again.
        args.putString("skinId", product.getId());
        
        args.putStringArray("product_download_links", downloadLinks);
        f.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.panel, f, CONTROL_FRAGMENT_TAG).commit();
    }

    /**
     * callback when download was canceled
     */
    public void onDownloadCancel() {
        // Goes back to the apply panel for the page in view.
        showApplySkinPanel(mSkins[mViewPager.getCurrentItem()].getId());
    }

    /**
     * callback when apply button was pressed
     */
    public void onApplyProduct() {
        String skinId = mSkins[mViewPager.getCurrentItem()].getId();
        // An installed skin is made current, the activity reloads its animation set, and the panel
        // is rebuilt so its current-skin flag updates; a skin that is not installed goes to the
        // download panel instead.
        if(mSkinsManager.isSkinInstalled(skinId)){
            mSkinsManager.setCurrent(skinId);
            ((TalkingSmesharikiActivity)getActivity()).updateAnimationSet(skinId);
            showApplySkinPanel(skinId);
        }else{
            showDownloadSkinProgress(mSkins[mViewPager.getCurrentItem()].getId());
        }
    }
    
    /**
     * callback when buy button was pressed
     */
    public void onBuyProduct() {
        PurchaseController purchaseController = ((TalkingSmesharikiActivity)getActivity()).getPurchaseController();
        Skin skin = mSkins[mViewPager.getCurrentItem()];
        final Product product = mProductManager.getProduct(ProductCategory.SKINS, skin.getId());
        // onApplyProduct runs only when buy returns true, so a completed purchase leads straight
        // to applying the skin or starting its download.
        boolean ok = purchaseController.buy(product);
        if (ok) {
            onApplyProduct();
        }
    }
    
    @Override
    public void onProductAction(ProductAction action) {
        // Every action works on the skin at the current pager position.
        switch (action) {
            case APPLY: onApplyProduct(); break;
            case PURCHASE: onBuyProduct(); break;
            case DOWNLOAD: showDownloadSkinProgress(mSkins[mViewPager.getCurrentItem()].getId()); break;
            case DOWNLOAD_CANCEL: onDownloadCancel(); break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Relies on getView(), so it works only while the fragment's view exists; onStart calls it
        // after onCreateView has built the view.
        onPageSelected(getView(), position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
    
    private void onPageSelected(View v, int position) {
        // The left arrow is hidden on the first page and the right arrow on the last; with 5
        // skins, index 0 hides left and index 4 hides right.
        v.findViewById(R.id.left_arrow_button).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.right_arrow_button).setVisibility(position == mSkins.length - 1 ? View.GONE : View.VISIBLE);
        final String skinId = mSkins[position].getId();
        ProductManager pm = ProductManager.getInstance(getActivity());
        Product p = pm.getProduct(ProductCategory.SKINS, skinId);
        String pId = p.getId();
        // A download still running for this skin's product shows the progress panel again, so
        // coming back to the page shows the download that is under way.
        if (mDownloads.isDownloading(pId)) {
            showDownloadSkinProgress(skinId);
        } else {
            showApplySkinPanel(skinId);
        }
    }
}
