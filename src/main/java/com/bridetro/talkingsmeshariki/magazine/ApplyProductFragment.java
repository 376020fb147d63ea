/*
 * Shows the details panel for one shop product together with the single control that fits its
 * state: purchase, download, turn on or off, or a plain "downloaded" panel. The constructor packs
 * the product id and state flags into the arguments. onCreateView reads them back, looks the
 * product up again through ProductManager, fills in the counter and title, and makes one of four
 * panels visible. Button clicks become ProductAction values passed to the listener. onCreate first
 * empties the whole back stack if the activity's scene is not running.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductCategory;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;

public class ApplyProductFragment extends Fragment implements View.OnClickListener {

    public static final String KEY_CAN_BE_TURNED_OFF = "key_can_be_turned_off";

    private static final String KEY_PRODUCT_ID = "key_product_id";
    private static final String KEY_IS_TURNED_ON = "key_is_turned_on";
    private static final String KEY_CURRENT_ITEM = "key_current_item";
    private static final String KEY_ITEM_COUNT = "key_item_count";
    private static final String KEY_INSTALLED = "key_installed";
    private static final String KEY_CAN_BE_SWITCHED = "key_can_be_switched";

    /**
     * Loaded in onCreateView; showCurrentItemGeneralInfo and showProductPurchase read it, so it
     * must be set before either runs.
     */
    private Product mProduct;
    private ProductActionListener mProductActionListener;

    /**
     * Used by the framework to recreate this panel; it reads the product from its arguments and
     * has no listener to tell.
     */
    public ApplyProductFragment() {
    }

    /**
     * The product's state is kept in the arguments, so it survives a re-creation by the
     * framework; the listener does not.
     */
    public ApplyProductFragment(Product product, ProductActionListener productActionListener,
            boolean isTurnedOn, int currentItem, int itemCount, boolean installed,
            boolean canBeSwitched) {

        mProductActionListener = productActionListener;
        Bundle arguments = new Bundle();
        // Only the id is stored, so the product must be non-null here; onCreateView fetches a
        // fresh Product for this id.
        arguments.putString(KEY_PRODUCT_ID, product.getId());
        arguments.putBoolean(KEY_IS_TURNED_ON, isTurnedOn);
        arguments.putInt(KEY_CURRENT_ITEM, currentItem);
        arguments.putInt(KEY_ITEM_COUNT, itemCount);
        arguments.putBoolean(KEY_INSTALLED, installed);
        arguments.putBoolean(KEY_CAN_BE_SWITCHED, canBeSwitched);
        setArguments(arguments);
    }

    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The cast requires the host to be a TalkingSmesharikiActivity.
        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
        // Each popBackStackImmediate call pops one entry and returns false once nothing is left,
        // so the empty loop runs until the stack is empty.
        if (!activity.isSceneStarted()) {
            // Scene is not running: drop the whole back stack
            while (getFragmentManager().popBackStackImmediate()) {
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        ProductManager productManager = ProductManager.getInstance(getActivity()
                .getApplicationContext());

        View view = inflater.inflate(R.layout.product_apply, null);
        // This lookup must come before showCurrentItemGeneralInfo, which dereferences mProduct for
        // its category and title.
        mProduct = productManager.getProduct(getArguments().getString(KEY_PRODUCT_ID));

        boolean isProductAvailable = productManager.isProductAvailable(mProduct);

        showCurrentItemGeneralInfo(view);

        // Not available leads to the purchase panel. Available but not installed leads to
        // download. Installed and switchable leads to the switch panel, otherwise to the
        // downloaded panel. For example, an available product with installed=true and
        // canBeSwitched=false shows only downloaded_panel.
        if (isProductAvailable) {
            if (getArguments().getBoolean(KEY_INSTALLED)) {
                if (getArguments().getBoolean(KEY_CAN_BE_SWITCHED)) {
                    showProductSwitch(view);
                } else {
                    showProductDownloaded(view);
                }
            } else {
                showProductDownload(view);
            }
        } else {
            showProductPurchase(view);
        }

        return view;
    }

    private void showProductSwitch(View view) {
        view.findViewById(R.id.switch_panel).setVisibility(View.VISIBLE);
        Button actionButton = (Button) view.findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
        // The label offers the opposite of the current state: a product that is turned on shows
        // "turn off".
        actionButton.setText(getArguments().getBoolean(KEY_IS_TURNED_ON) ? getString(R.string.magazine_turn_off)
                : getString(R.string.magazine_turn_on));
    }

    private void showProductDownload(View view) {
        view.findViewById(R.id.download_panel).setVisibility(View.VISIBLE);
        Button downloadButton = (Button) view.findViewById(R.id.download_button);

        downloadButton.setOnClickListener(this);

    }

    private void showProductPurchase(View view) {
        View panel = view.findViewById(R.id.purchase_panel);
        panel.setVisibility(View.VISIBLE);

        TextView priceText = (TextView) panel.findViewById(R.id.price_in_coins);
        // The price is the current price in coins, formatted as a plain integer.
        priceText.setText(Integer.toString(mProduct.getPriceCurrent(getActivity())));

        Button purchaseButton = (Button) panel.findViewById(R.id.purchase_button);

        purchaseButton.setOnClickListener(this);
    }

    private void showProductDownloaded(View view) {
        view.findViewById(R.id.downloaded_panel).setVisibility(View.VISIBLE);

    }

    private void showCurrentItemGeneralInfo(View container) {
        int position = getArguments().getInt(KEY_CURRENT_ITEM);
        int itemCount = getArguments().getInt(KEY_ITEM_COUNT);

        TextView currentItemPosition = (TextView) container.findViewById(R.id.product_counter);
        // Evaluation runs left to right, so position + 1 is added as integers before the string is
        // built. currentItem 0 with itemCount 5 shows "1 / 5".
        currentItemPosition.setText(position + 1 + " / " + itemCount);

        TextView productTitle = (TextView) container.findViewById(R.id.product_title);
        productTitle
                .setText(mProduct.getCategory() == ProductCategory.ANIMATIONS ? R.string.animations
                        : mProduct.getTitleResId());
    }

    @Override
    public void onClick(View v) {
        // Only the buttons wired in the show methods reach this method. action_button sends APPLY
        // whether it reads "turn on" or "turn off", so the listener must decide which applies.
        if (v.getId() == R.id.purchase_button) {
            mProductActionListener.onProductAction(ProductActionListener.ProductAction.PURCHASE);
        } else if (v.getId() == R.id.download_button) {
            mProductActionListener.onProductAction(ProductActionListener.ProductAction.DOWNLOAD);
        } else if (v.getId() == R.id.download_cancel) {
            mProductActionListener
                    .onProductAction(ProductActionListener.ProductAction.DOWNLOAD_CANCEL);
        } else if (v.getId() == R.id.action_button) {
            mProductActionListener.onProductAction(ProductActionListener.ProductAction.APPLY);
        }
    }
}
