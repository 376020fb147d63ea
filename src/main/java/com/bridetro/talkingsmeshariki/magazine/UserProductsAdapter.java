/*
 * Binds a list of UserProduct rows to views. It inflates user_product_item only when no recycled
 * view is passed in, then rebinds every widget on each call. Every row's toggle button shares one
 * click listener and carries its row position as a tag, which is how the listener finds the item.
 * The caption and button are set in all three states, so a recycled view keeps nothing from its
 * previous row.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

import java.util.ArrayList;

class UserProductsAdapter extends BaseAdapter {

    /**
     * Holds the caller's list directly; the owning fragment changes the UserProduct objects in it
     * and then calls notifyDataSetChanged.
     */
    private final ArrayList<UserProduct> mItems;
    private final Context mContext;
    private final View.OnClickListener mButtonListener;

    public UserProductsAdapter(Context context, ArrayList<UserProduct> items, View.OnClickListener buttonListener) {
        mButtonListener = buttonListener;
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the id, since the items have no ids of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.user_product_item, null);
        }
        setupItem(position, convertView);
        return convertView;
    }

    private void setupItem(int position, View convertView) {

        final UserProduct p = (UserProduct)getItem(position);
        final ImageView icon = (ImageView)convertView.findViewById(R.id.user_product_icon);
        icon.setBackgroundResource(p.getProduct().getIconsResourceId());
        final TextView title = (TextView)convertView.findViewById(R.id.user_product_title);
        title.setText(p.getProduct().getTitleResId());
        convertView.findViewById(R.id.user_product_turn_on_off).setOnClickListener(mButtonListener);

        // There are three states. On and able to be turned off: caption hidden, "turn off" button
        // enabled by the item's flag. On and not able to be turned off: button hidden, caption
        // shown. Off: caption hidden, "turn on" button enabled by the flag.
        if (p.isTurnedOn()) {
            if (p.canBeTurnedOff()) {
                ((TextView)convertView.findViewById(R.id.installed_caption)).setVisibility(View.GONE);
                ((Button)convertView.findViewById(R.id.user_product_turn_on_off)).setText(R.string.magazine_turn_off);
                ((Button)convertView.findViewById(R.id.user_product_turn_on_off)).setVisibility(View.VISIBLE);
                ((Button)convertView.findViewById(R.id.user_product_turn_on_off)).setEnabled(p.isEnabled());
            } else {
                ((Button)convertView.findViewById(R.id.user_product_turn_on_off)).setVisibility(View.GONE);
                ((TextView)convertView.findViewById(R.id.installed_caption)).setVisibility(View.VISIBLE);
                ((TextView)convertView.findViewById(R.id.installed_caption)).setText(p.getInstalledCaptionResourceId());
                ((Button)convertView.findViewById(R.id.user_product_turn_on_off)).setText(R.string.magazine_turn_off);
            }
        } else {
            ((TextView)convertView.findViewById(R.id.installed_caption)).setVisibility(View.GONE);
            ((Button)convertView.findViewById(R.id.user_product_turn_on_off)).setText(R.string.magazine_turn_on);
            ((Button)convertView.findViewById(R.id.user_product_turn_on_off)).setVisibility(View.VISIBLE);
            ((Button)convertView.findViewById(R.id.user_product_turn_on_off)).setEnabled(p.isEnabled());
        }
        // Set on every bind because a recycled view can move to a different position;
        // UserProductsFragment.onClick reads this tag to find the row.
        convertView.findViewById(R.id.user_product_turn_on_off).setTag(Integer.valueOf(position));
    }
}
