/*
 * Hosts the shop screen: a close button, two tabs for all products and the user's own products, a
 * coin refill button and the coin balance. The coin keeper and product manager come through
 * setters, which must be called before onCreateView and onResume read them. A tab click restyles
 * both tab buttons and replaces the child fragment in magazine_fragment_container, giving it its
 * own copy of the arguments. A "Store" view is logged on each start.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.coins.CoinKeeper;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;

public class MagazineFragment extends android.support.v4.app.Fragment implements
        android.view.View.OnClickListener {

    private CoinKeeper mCoinKeeper;

    private ProductManager mProductManager;

    private TextView mBalanceText;

    private UserProductsFragment mUserProductsFragment;

    private AllProductsFragment mAllProductsFragment;

    public static final String EXTRA_CATEGORY = "com.bridetro.talkingsmeshariki.magazine.EXTRA_CATEGORY";

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();

        StatisticsManager statisticsManager = StatisticsManager.getInstance(getActivity()
                .getApplicationContext());
        // Runs on every onStart, so returning to the shop logs another view.
        statisticsManager.logView("Store");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View contents = inflater.inflate(R.layout.magazine, null);
        contents.findViewById(R.id.btn_close).setOnClickListener(this);

        Button allButton = (Button) contents.findViewById(R.id.btn_magazine_all);
        allButton.setOnClickListener(this);
        // The "all" tab starts selected, and selecting a tab also disables its button, so tapping
        // the active tab again does nothing.
        setButtonSelected(allButton, true);

        Button mineButton = (Button) contents.findViewById(R.id.btn_magazine_mine);
        mineButton.setOnClickListener(this);

        Button refillButton = (Button) contents.findViewById(R.id.refill_button);
        refillButton.setOnClickListener(this);

        setButtonSelected(mineButton, false);
        mBalanceText = (TextView) contents.findViewById(R.id.how_much_coins);

        mUserProductsFragment = new UserProductsFragment();

        // The product manager is passed as it is now; a later setProductManager call does not
        // reach this instance.
        mAllProductsFragment = new AllProductsFragment(mProductManager);

        // The shop's own arguments go to the first tab, and setFragment copies them before they
        // are cleared below. A later onCreateView then passes an empty bundle, and getArguments
        // must not be null here.
        setFragment(mAllProductsFragment, getArguments());

        getArguments().clear();

        return contents;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_close) {
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.btn_magazine_all) {
            onSelectAll();
        } else if (viewId == R.id.btn_magazine_mine) {
            onSelectMine();
        } else if (viewId == R.id.refill_button) {
            Intent intent = new Intent(getActivity(), CoinRefillActivity.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCoinKeeper != null) {
            // The balance is refreshed only on resume, for example when coming back from
            // CoinRefillActivity, and only if a coin keeper has been set.
            mBalanceText.setText(Integer.toString(mCoinKeeper.getBalance()));
        }

    }

    private final void onSelectAll() {
        setButtonSelected((Button) getView().findViewById(R.id.btn_magazine_all), true);
        setButtonSelected((Button) getView().findViewById(R.id.btn_magazine_mine), false);

        setFragment(mAllProductsFragment, new Bundle());

    }

    private final void onSelectMine() {
        setButtonSelected((Button) getView().findViewById(R.id.btn_magazine_mine), true);
        setButtonSelected((Button) getView().findViewById(R.id.btn_magazine_all), false);

        setFragment(mUserProductsFragment, new Bundle());

    }

    private void setButtonSelected(Button button, boolean selected) {
        // Selected tabs get 17sp text and a shadow with radius 2 offset by 3,3. Unselected tabs
        // get 13sp text and radius 0, which draws no shadow.
        int shadowColor = getResources().getColor(R.color.video_gallery_top_selected_button_text_shadow_color);
        if (selected) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            button.setTextColor(0xFFFFFFFF);
            button.setShadowLayer(2, 3, 3, shadowColor);

        } else {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            button.setTextColor(0xFFFFFFFF);
            button.setShadowLayer(0, 0, 0, shadowColor);
        }
        button.setEnabled(!selected);
    }

    private void setFragment(Fragment fragment, Bundle args) {
        // Copying keeps the child's arguments separate from the shop's bundle, which onCreateView
        // clears right after the first call.
        fragment.setArguments(new Bundle(args));
        getFragmentManager().beginTransaction()
                .replace(R.id.magazine_fragment_container, fragment).commit();
    }

    /**
     * Must be set before onResume, or the balance text is never filled in.
     */
    public void setCoinKeeper(CoinKeeper coinKeeper) {
        mCoinKeeper = coinKeeper;

    }

    /**
     * Must be set before onCreateView, which hands it to the AllProductsFragment it creates.
     */
    public void setProductManager(ProductManager productManager) {
        mProductManager = productManager;
    }

    public void onDestroyView() {
        // Both child fragments are removed even if only one was added, while the shop itself is
        // removed (not when the activity is destroyed); they are then nulled, and onCreateView
        // makes new ones.
        if (isRemoving())
            getFragmentManager().beginTransaction().remove(mUserProductsFragment)
                    .remove(mAllProductsFragment).commit();
        mUserProductsFragment = null;
        mAllProductsFragment = null;
        super.onDestroyView();
    }
}
