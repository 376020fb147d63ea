/*
 * Shows the utensil products in a grid, sorted with ProductsPriceComparator, and opens a
 * UtensilSelectionFragment for a tapped product. The list comes either from the ProductManager
 * given to the constructor or, when the framework recreates the fragment through the no-argument
 * constructor, from ProductManager.getInstance in onCreate. A tap replaces the fragment container
 * and adds the step to the back stack. If the scene is not started, onCreate empties the back
 * stack instead.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductCategory;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.Collections;
import java.util.List;

public class AllProductsFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = AllProductsFragment.class.getSimpleName();

    /**
     * Set by the second constructor or, if still null, in onCreate; its order is the grid's order.
     */
    private List<Product> mUtensils;

    /**
     * Used by the framework to recreate this grid; onCreate then reads the utensils from the
     * app's product manager.
     */
    public AllProductsFragment() {
    }

    /**
     * Collections.sort reorders the list it is given in place, so onCreate later finds it set and
     * skips its own load.
     */
    public AllProductsFragment(ProductManager productManager) {
        // sort utensils by price
        mUtensils = productManager.getProducts(ProductCategory.UTENSIL);
        Collections.sort(mUtensils, new ProductsPriceComparator());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null only when the fragment was built through the no-argument constructor.
        if (mUtensils == null) {
            mUtensils = ProductManager.getInstance(getActivity()).getProducts(ProductCategory.UTENSIL);
            Collections.sort(mUtensils, new ProductsPriceComparator());
        }

        // move back to Scene
        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();

        // popBackStackImmediate returns true while it pops an entry, so the loop empties the whole
        // back stack, this grid's own entry included.
        if (!activity.isSceneStarted()) {
            while (getFragmentManager().popBackStackImmediate());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.magazine_all_products, null);

        GridView productsGrid = (GridView) rootView.findViewById(R.id.product_grid);
        productsGrid.setOnItemClickListener(this);
        // The adapter gets the same sorted list, so a grid position is also an index into
        // mUtensils.
        ListAdapter productsAdapter = new ProductsAdapter(this, mUtensils);
        productsGrid.setAdapter(productsAdapter);
        productsGrid.setCacheColorHint(0);  // transparent cache color hint

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.v(TAG, "onItemClick: position=%d", position);
        // Indexes the list directly because the grid was filled from it in the same order.
        Product selectedProduct = mUtensils.get(position);

        openUtensilSelectionFragment(selectedProduct);
    }

    private void openUtensilSelectionFragment(Product selectedProduct) {
        Bundle arguments = new Bundle();
        // The two ids go in the arguments Bundle, which the framework keeps when it recreates the
        // fragment.
        arguments.putString("extra_product_id", selectedProduct.getId());
        arguments.putString("extra_utensil_id", selectedProduct.getProductIdInCategory());

        UtensilSelectionFragment fragment = new UtensilSelectionFragment();
        fragment.setArguments(arguments);

        // The step is added to the back stack under "products", so Back returns to this grid.
        getFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack("products")
            .commit();
    }

}
