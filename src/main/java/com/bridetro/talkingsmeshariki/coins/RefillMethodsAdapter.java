/*
 * Binds RefillMethod items into list rows, each showing the method's icon and display cost.
 */
package com.bridetro.talkingsmeshariki.coins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

public class RefillMethodsAdapter extends ArrayAdapter<RefillMethod> {

	private LayoutInflater mLayoutInflater;
	
	public RefillMethodsAdapter(Context context, RefillMethod[] refillMethods) {
		// The resource id -1 is never used, because getView inflates its own row layout.
		super(context, -1, refillMethods);
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; a new row is inflated only when none is given, and it is
		// not attached to a parent.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.coin_refill_method_item, null);
		}
		final RefillMethod refillMethod = this.getItem(position);
		final ImageView refillMethodIconImageView = (ImageView) convertView.findViewById(R.id.icon);
		final TextView refillMethodCostTextView = (TextView) convertView.findViewById(R.id.cost);
		// The icon is set as the view's background rather than its image content.
		refillMethodIconImageView.setBackgroundResource(refillMethod.getIconResourceId());
		refillMethodCostTextView.setText(refillMethod.getDisplayCost());
		return convertView;
	}

}
