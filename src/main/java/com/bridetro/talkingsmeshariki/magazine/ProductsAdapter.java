/*
 * Fills the magazine grid from a product list held by reference. A magazine_product_item view is
 * inflated only when no recycled view is given, and the icon, name and price are set again on
 * every call. The fragment's activity is the context both for inflating and for reading each
 * product's current price.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.purchases.Product;

import java.util.List;

/**
 * Grid cells of the magazine: icon, title and current price of each product, in list order.
 */
class ProductsAdapter extends BaseAdapter {

    private final Fragment mFragment;
    private final List<Product> mProducts;

    public ProductsAdapter(Fragment fragment, List<Product> products) {
        mFragment = fragment;
        // This is the caller's list, not a copy; getCount and getItem read it on each call.
        mProducts = products;
    }

    @Override
    public int getCount() {
        return mProducts.size();
    }

    @Override
    public Product getItem(int position) {
        return mProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the product.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with no parent, so the item root's layout params are not resolved against
            // the grid here.
            convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.magazine_product_item, null);
        }
        Product product = getItem(position);
        ((ImageView) convertView.findViewById(R.id.product_icon)).setImageResource(product.getIconsResourceId());
        ((TextView) convertView.findViewById(R.id.product_name)).setText(product.getTitleResId());
        ((TextView) convertView.findViewById(R.id.product_price)).setText(
                Integer.toString(product.getPriceCurrent(mFragment.getActivity())));
        return convertView;
    }
}
