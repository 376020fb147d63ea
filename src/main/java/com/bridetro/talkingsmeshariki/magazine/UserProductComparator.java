/*
 * Sorts user products by category first and then, within a category, alphabetically by their
 * localized titles, looked up through the stored context. Two references to the same object
 * compare equal without any lookup.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.content.Context;

import java.util.Comparator;

public class UserProductComparator implements Comparator<UserProduct> {

    private Context mContext;

    public UserProductComparator(Context application) {
        mContext = application;
    }
    
    @Override
    public int compare(UserProduct lhs, UserProduct rhs) {
        if (lhs == rhs) {
            return 0;
        }
        
        if (lhs.getProduct().getCategory().equals(rhs.getProduct().getCategory())) {
            final String s1 = this.mContext.getString(lhs.getProduct().getTitleResId());
            final String s2 = this.mContext.getString(rhs.getProduct().getTitleResId());
            return s1.compareTo(s2);
        } else {
            // ProductCategory is switched on as an enum elsewhere, so compareTo here follows the
            // order in which its constants are declared.
            return lhs.getProduct().getCategory().compareTo(rhs.getProduct().getCategory());
        }
    }

}
