/*
 * Builds the user's product rows from three categories, sorts them, and handles each row's toggle.
 * A toggle first changes the real manager (utensils, voice or skin). It then updates the matching
 * UserProduct flags, found in a map by product id, and finally tells the adapter to redraw.
 * Tapping a skin row opens the skin pager on the back stack. Without a started scene nothing is
 * built, and the back stack is emptied instead.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductCategory;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.purchases.PurchaseController;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.voices.Voice;
import com.bridetro.talkingsmeshariki.voices.VoiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Lists installed utensils that the user can switch on and off, owned voices and installed skins.
 */
public class UserProductsFragment extends ListFragment implements View.OnClickListener {

    private PurchaseController mPurchaseController;
    private ProductManager mProductManager;
    /**
     * Maps product id to row object and is filled in buildUserProducts; onClick uses it to find
     * the previous voice or skin row and to refresh every utensil row.
     */
    private HashMap<String, UserProduct> mProductMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalkingSmesharikiActivity act = (TalkingSmesharikiActivity)getActivity();
        if(act.isSceneStarted()){
            mProductManager = act.getPurchaseController().getProductManager();
            initList();
        }else{
            FragmentManager fm = getFragmentManager();
            while(fm.popBackStackImmediate());
        }
    }

    private void initList() {
        ArrayList<UserProduct> items = buildUserProducts();
        final Comparator<? super UserProduct> comparator = new UserProductComparator(getActivity().getApplicationContext());
        // Sorting happens before the adapter is built, so the positions the adapter stores in
        // button tags match the sorted order.
        Collections.sort(items, comparator);
        final UserProductsAdapter adapter = new UserProductsAdapter(getActivity(), items, this);
        setListAdapter(adapter);
    }

    private ArrayList<UserProduct> buildUserProducts() {
        // Utensils, voices and skins are appended into one list; their order here doesn't matter
        // because initList sorts the rows.
        List<Product> products = mProductManager.getProducts(ProductCategory.UTENSIL);
        products.addAll(mProductManager.getProducts(ProductCategory.VOICE));
        products.addAll(mProductManager.getProducts(ProductCategory.SKINS));
        mProductMap = new HashMap<String, UserProduct>();
        ArrayList<UserProduct> result = new ArrayList<UserProduct>(products.size());
        TalkingSmesharikiActivity act = (TalkingSmesharikiActivity)getActivity();
        SkinsManager.getInstance(getActivity());
        final UtensilManager utensilManager = act.getUtensilManager();
        for (Product p : products) {
            boolean mustBeAdded = true;
            boolean isTurnedOn = false;
            boolean enabled = true;
            boolean canBeTurnedOff = false;
            // Every category that can be added overwrites this, so the initial -1 never reaches a
            // row.
            int resId = -1;
            switch (p.getCategory()) {
                case UTENSIL:
                    final Utensil utensil = utensilManager.getUtensil(p.getProductIdInCategory());
                    isTurnedOn = utensilManager.isTurnedOn(utensil);
                    resId = R.string.skin_installed_caption;
                    // Utensils are listed only when installed, and enabled takes the same value,
                    // so every listed utensil row has an enabled button and can be turned off.
                    mustBeAdded = utensilManager.isInstalled(utensil);
                    enabled = utensilManager.isInstalled(utensil);
                    canBeTurnedOff = true;
                    break;
                case VOICE:
                    // A voice row is on when its id within the category matches the current voice;
                    // voice rows can't be turned off, so the current one shows the caption instead
                    // of a button.
                    isTurnedOn = p.getProductIdInCategory().equals(act.getSceneController().getVoiceManager().getCurrentVoice().getId());
                    resId = R.string.skin_installed_caption;
                    mustBeAdded = mProductManager.isProductAvailable(p);
                    break;
                case SKINS:
                    isTurnedOn = p.getProductIdInCategory().equals(SkinsManager.getInstance(getActivity()).getCurrentSkinId());
                    resId = R.string.skin_installed_caption;
                    // Skins need to be both available and installed to be listed.
                    mustBeAdded = mProductManager.isProductAvailable(p) && SkinsManager.getInstance(getActivity()).isSkinInstalled(p.getProductIdInCategory());
                    break;
                default:
                    mustBeAdded = false;
                    break;
            }
            if (mustBeAdded) {
                final UserProduct up = new UserProduct(p, isTurnedOn, enabled, resId, canBeTurnedOff);
                result.add(up);
                // Keyed by the product's full id, while the managers are queried with the id
                // within the category.
                mProductMap.put(p.getId(), up);
            }
        }
        
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fully transparent selector, no dividers and a cache hint of 0 leave the row layout
        // alone to draw the list.
        getListView().setSelector(new ColorDrawable(0));
        getListView().setDividerHeight(0);
        getListView().setCacheColorHint(0);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Only skin rows respond to a row tap; they push the skin pager under the PRODUCTS
        // back-stack name.
        if (((UserProduct)getListAdapter().getItem(position)).getProduct().getCategory() == ProductCategory.SKINS) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, new ProductSelectionFragment())
                    .addToBackStack(MagazineBackStackEntries.PRODUCTS).commit();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.user_product_turn_on_off) {
            // The row position comes from the tag the adapter set when it bound this button.
            Integer position = (Integer)v.getTag();
            UserProduct userProduct = (UserProduct)getListAdapter().getItem(position.intValue());
            TalkingSmesharikiActivity act = (TalkingSmesharikiActivity)getActivity();
            final Product p = userProduct.getProduct();
            switch (p.getCategory()) {
                case UTENSIL:
                    final UtensilManager utensilManager = act.getUtensilManager(); 
                    final Utensil utensil = utensilManager.getUtensil(p.getProductIdInCategory());
                    // The current state is read from the manager, not from the row flag, so the
                    // toggle follows the manager's actual state.
                    boolean isTurnedOn = utensilManager.isTurnedOn(utensil);
                    if (isTurnedOn) {
                        utensilManager.turnOff(utensil);
                        userProduct.setTurnedOn(false);
                    } else {
                        utensilManager.turnOn(utensil);
                        userProduct.setTurnedOn(true);
                    }
                    // Every utensil row is then re-read from the manager, so the rows match the
                    // manager even if toggling one utensil changed others.
                    Set<String> keys = mProductMap.keySet();
                    for (String productId : keys) {
                        Product rowProduct = mProductMap.get(productId).getProduct();
                        if (rowProduct.getCategory() == ProductCategory.UTENSIL) {
                            final Utensil rowUtensil = utensilManager.getUtensil(rowProduct.getProductIdInCategory());
                            UserProduct up = mProductMap.get(productId);
                            up.setTurnedOn(utensilManager.isTurnedOn(rowUtensil));
                        }
                    }
                    // The activity refreshes its animation layers so the scene reflects the new
                    // set of utensils.
                    act.updateAnimationLayers();
                    break;
                case VOICE:
                    VoiceManager voiceManager = act.getSceneController().getVoiceManager();
                    Voice voice = voiceManager.getVoices().get(p.getProductIdInCategory());
                    // Tapping the current voice does nothing. Otherwise the old voice's row is
                    // turned off, the voice is set on both the scene controller and the voice
                    // manager, and the tapped row is turned on.
                    if (!voiceManager.getCurrentVoice().equals(voice)) {
                        Product currentProduct = mProductManager.getProduct(ProductCategory.VOICE, voiceManager.getCurrentVoice().getId());
                        UserProduct up = mProductMap.get(currentProduct.getId());
                        up.setTurnedOn(false);
                        act.getSceneController().setCurrentVoice(voice);
                        voiceManager.setCurrentVoice(voice);
                        userProduct.setTurnedOn(true);
                    }
                    break;
                case SKINS:
                    SkinsManager skinsManager = SkinsManager.getInstance(getActivity());
                    // The current skin's row is turned off before the switch; if the tapped skin
                    // is already current, its row goes off and then straight back on.
                    Product currentProduct = mProductManager.getProduct(ProductCategory.SKINS, skinsManager.getCurrentSkinId());
                    UserProduct up = mProductMap.get(currentProduct.getId());
                    up.setTurnedOn(false);
                    skinsManager.setCurrent(p.getProductIdInCategory());
                    ((TalkingSmesharikiActivity)getActivity()).updateAnimationSet(p.getProductIdInCategory());
                    userProduct.setTurnedOn(true);
                    break;
                default:
                    break;
            }
            ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
        }
    }
}
