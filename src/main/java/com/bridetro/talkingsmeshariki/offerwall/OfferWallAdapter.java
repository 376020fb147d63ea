/*
 * Recycles rows for a list of offers. Each row is a single TextView inflated from offerwall_item
 * and set to the offer's title.
 */
package com.bridetro.talkingsmeshariki.offerwall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

import java.util.List;

/**
 * Rows of the offer wall: the offer's title; each row carries its OfferWallItem as tag.
 */
public class OfferWallAdapter extends ArrayAdapter<OfferWallItem> {

    private final LayoutInflater mLayoutInflater;

    public OfferWallAdapter(Context context, List<OfferWallItem> items) {
        super(context, R.layout.offerwall_item, items);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the root of offerwall_item is a TextView, and a recycled view is reused
        // as it is.
        TextView row = (TextView) convertView;
        if (row == null) {
            // Inflated with the parent for its layout params but not attached, since the list view
            // adds its rows itself.
            row = (TextView) mLayoutInflater.inflate(R.layout.offerwall_item, parent, false);
        }
        OfferWallItem item = getItem(position);
        row.setText(item.getTitle());
        row.setTag(item);
        return row;
    }
}
