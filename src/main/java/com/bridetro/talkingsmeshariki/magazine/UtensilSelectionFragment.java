/*
 * Builds a price-sorted copy of the scene's utensils and shows them in a ViewPager. Whenever a
 * page is selected or the fragment resumes, a control panel is put into R.id.panel under one tag:
 * a download panel while that utensil's product is downloading, otherwise an apply panel. Panels
 * report back through onProductAction, which acts on the current page and then puts in a new
 * panel. The list built in onCreate is shared by the pager adapter, the arrows and every panel, so
 * all of them rely on a started scene.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.animation.AnimationInfo;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.download.Downloads;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductCategory;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.utensil.UtensilsPriceComparator;
import com.bridetro.talkingsmeshariki.util.ApplicationConstants;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Pager of utensil previews in price order, with the buy / download / turn on-off panel of the
 * current utensil below it. Arguments: extra_product_id and extra_utensil_id of the first page.
 */
public class UtensilSelectionFragment extends Fragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, ProductActionListener {

    private static final String TAG = UtensilSelectionFragment.class.getSimpleName();
    /**
     * Both panel kinds are added under this tag, so onStop finds whichever one is current.
     */
    private static final String CONTROL_FRAGMENT_TAG = "control_fragment";
    public static final String EXTRA_PRODUCT_ID = "extra_product_id";
    public static final String EXTRA_UTENSIL_ID = "extra_utensil_id";

    private ViewPager mViewPager;
    private ArrayList<Utensil> mUtensils;
    private UtensilManager mUtensilManager;
    private ProductManager mProductManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalkingSmesharikiActivity act = (TalkingSmesharikiActivity) getActivity();
        if (act.isSceneStarted()) {
            mUtensilManager = act.getUtensilManager();
            mProductManager = act.getPurchaseController().getProductManager();
            // Copied into an ArrayList so it can be sorted without reordering the manager's array.
            mUtensils = new ArrayList<Utensil>(Arrays.asList(mUtensilManager.getUtensils()));
            // The order comes from UtensilsPriceComparator, which is given the product manager.
            Collections.sort(mUtensils, new UtensilsPriceComparator(mProductManager));
        } else {
            // With no started scene, the managers and mUtensils stay null. Every back-stack entry
            // is then popped, one per call, until popBackStackImmediate returns false.
            Log.v(TAG, "Scene is not started, clear backstack");
            while (getFragmentManager().popBackStackImmediate());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.magazine_product_selection, null);
        view.findViewById(R.id.close_button).setOnClickListener(this);
        view.findViewById(R.id.right_arrow_button).setOnClickListener(this);
        view.findViewById(R.id.left_arrow_button).setOnClickListener(this);
        view.findViewById(R.id.refill_button).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.product_title)).setText(R.string.utensil_selection_title);

        mViewPager = (ViewPager) view.findViewById(R.id.product_preview);
        // The adapter reads mUtensils on every call, so its page count and previews follow that
        // list.
        mViewPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is its own ImageView, so an identity check is enough.
                return view == object;
            }

            @Override
            public int getCount() {
                return mUtensils.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setImageResource(mUtensils.get(position).getPreviewResourceId());
                // The ViewPager expects the page view to be added to the container here and
                // removed in destroyItem.
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The listener is not yet set, so this jump does not call onPageSelected; onResume does
        // that.
        mViewPager.setCurrentItem(getPositionFromArguments());
        mViewPager.setOnPageChangeListener(this);
        return view;
    }

    private int getPositionFromArguments() {
        // A missing bundle or id gives null, which matches no utensil id, so the first page is
        // used.
        String utensilId = getArguments() == null ? null : getArguments().getString(EXTRA_UTENSIL_ID);
        for (int i = 0; i < mUtensils.size(); i++) {
            if (mUtensils.get(i).getId().equals(utensilId)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws arrows, balance and panel for the page shown, so a balance changed in
        // CoinRefillActivity appears on return.
        onPageSelected(mViewPager.getCurrentItem());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a download panel is released when the fragment stops; an apply panel is left as it
        // is.
        Fragment controlFragment = getFragmentManager().findFragmentByTag(CONTROL_FRAGMENT_TAG);
        if (controlFragment instanceof DownloadProductFragment) {
            ((DownloadProductFragment) controlFragment).release();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.close_button) {
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.right_arrow_button) {
            // ViewPager clamps an index past either end, and the arrow at that end is hidden
            // anyway.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        } else if (viewId == R.id.left_arrow_button) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        } else if (viewId == R.id.refill_button) {
            startActivity(new Intent(getActivity(), CoinRefillActivity.class));
        }
    }

    @Override
    public void onPageSelected(int position) {
        View view = getView();
        // The arrows hide at the ends. With 5 utensils, page 0 hides the left arrow and page 4 the
        // right one; with a single utensil both are hidden.
        view.findViewById(R.id.left_arrow_button).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.right_arrow_button).setVisibility(position == mUtensils.size() - 1 ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.how_much_coins)).setText(Integer.toString(new CoinKeeper(getActivity()).getBalance()));
        // The panel choice follows the Downloads singleton, keyed by product id, so a download
        // still running shows its panel again when its page comes back.
        if (Downloads.getInstance().isDownloading(getProduct(position).getId())) {
            showDownloadPanel(position);
        } else {
            showApplyPanel(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private Product getProduct(int position) {
        // A utensil and its product share the same id within the UTENSIL category.
        return mProductManager.getProduct(ProductCategory.UTENSIL, mUtensils.get(position).getId());
    }

    private void showApplyPanel(int position) {
        Utensil utensil = mUtensils.get(position);
        // A new panel is built on each call, carrying the turned-on and installed state as they
        // are now, plus the page position and count.
        ApplyProductFragment fragment = new ApplyProductFragment(getProduct(position), this,
                mUtensilManager.isTurnedOn(utensil), position, mUtensils.size(),
                mUtensilManager.isInstalled(utensil), true);
        // replace takes out whatever panel is in R.id.panel, so only one control panel is there at
        // a time.
        getFragmentManager().beginTransaction().replace(R.id.panel, fragment, CONTROL_FRAGMENT_TAG).commit();
    }

    /**
     * Downloads the utensil and, if it has animations of its own, those of every available
     * animation.
     */
    private void showDownloadPanel(int position) {
        Utensil utensil = mUtensils.get(position);
        ArrayList<String> links = new ArrayList<String>();
        // The utensil's own URL always comes first in the link list.
        links.add(utensil.getDownloadUrl());
        if (utensil.hasAuxAnimations()) {
            TalkingSmesharikiActivity act = (TalkingSmesharikiActivity) getActivity();
            for (AnimationInfo animationInfo : act.getAuxAnimationButtonsController().getDownloadableAnimations()) {
                // An aux link is added only when its ANIMATIONS product is available. With three
                // downloadable animations, two of them available, the list holds three links.
                if (mProductManager.isProductAvailable(mProductManager.getProduct(ProductCategory.ANIMATIONS, animationInfo.getId()))) {
                    // The format is filled with the generated domain, the utensil id and the
                    // animation id, in that order.
                    links.add(String.format(getString(R.string.utensil_aux_animation_url_format),
                            ApplicationConstants.generateDomain(), utensil.getId(), animationInfo.getId()));
                }
            }
        }
        Bundle args = new Bundle();
        args.putString(DownloadProductFragment.EXTRA_PRODUCT_ID, getProduct(position).getId());
        args.putStringArray(DownloadProductFragment.EXTRA_PRODUCT_DOWNLOAD_LINKS, links.toArray(new String[links.size()]));
        args.putInt(DownloadProductFragment.EXTRA_CURRENT_ITEM, position);
        args.putInt(DownloadProductFragment.EXTRA_ITEM_COUNT, mUtensils.size());
        // The panel gets this fragment as its listener and everything else through its arguments.
        DownloadProductFragment fragment = new DownloadProductFragment(this);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.panel, fragment, CONTROL_FRAGMENT_TAG).commit();
    }

    @Override
    public void onProductAction(ProductAction action) {
        TalkingSmesharikiActivity act = (TalkingSmesharikiActivity) getActivity();
        // Each action applies to the page showing when the panel reports it.
        int position = mViewPager.getCurrentItem();
        switch (action) {
            case APPLY:
                Utensil utensil = mUtensils.get(position);
                if (mUtensilManager.isTurnedOn(utensil)) {
                    mUtensilManager.turnOff(utensil);
                } else {
                    mUtensilManager.turnOn(utensil);
                }
                // Layers are refreshed before the panel is rebuilt, so the scene reflects the
                // toggle.
                act.updateAnimationLayers();
                showApplyPanel(position);
                break;
            case PURCHASE:
                // Only a successful buy redraws the page, which swaps in a new panel and re-reads
                // the balance; a failed buy leaves the panel as it is.
                if (act.getPurchaseController().buy(getProduct(position))) {
                    onPageSelected(position);
                }
                break;
            case DOWNLOAD:
                showDownloadPanel(position);
                break;
            case DOWNLOAD_CANCEL:
                // Cancelling returns to the apply panel for the same page.
                showApplyPanel(position);
                break;
        }
    }
}
