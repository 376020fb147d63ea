/*
 * An immutable catalogue entry whose getters return the constructor values. Only getPriceCurrent
 * does work: it looks in the sales table for a sale of this id that is running now.
 */
package com.bridetro.talkingsmeshariki.purchases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridetro.talkingsmeshariki.content.DatabaseHelper;

/**
 * A catalogue entry: its id, what it unlocks in its category, its price in coins, title and icon.
 */
public class Product {

	private final String mId;
	private final ProductCategory mCategory;
	private final String mProductIdInCategory;
	private final int mPriceInCoins;
	private final int mTitleResId;
	private final int mIconsResourceId;

	public Product(String id, ProductCategory category, String productIdInCategory, int priceInCoins,
			int titleResId, int iconsResourceId) {
		mId = id;
		mCategory = category;
		mProductIdInCategory = productIdInCategory;
		mPriceInCoins = priceInCoins;
		mTitleResId = titleResId;
		mIconsResourceId = iconsResourceId;
	}

	public String getId() {
		return mId;
	}

	public ProductCategory getCategory() {
		return mCategory;
	}

	public String getProductIdInCategory() {
		return mProductIdInCategory;
	}

	public int getPriceInCoins() {
		return mPriceInCoins;
	}

	/**
	 * Returns the sale price while a sale of this product runs, else the list price.
	 */
	public int getPriceCurrent(Context context) {
		// Both date bounds are compared with this value and include their ends. For example, a
		// sale from 1000 to 2000 matches at 1500 and at 2000, but not at 2001, where the list
		// price is returned.
		String now = Long.toString(System.currentTimeMillis());
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		// No ordering is given, so when several sales match, the price comes from whichever row
		// the cursor returns first.
		Cursor cursor = db.query(DatabaseHelper.SALES_TABLE_NAME, new String[] { DatabaseHelper.PRICE_COL },
				DatabaseHelper.PRODUCT_ID_COL + " = ? AND " + DatabaseHelper.BEGIN_DATE_COL + " <= ? AND "
						+ DatabaseHelper.END_DATE_COL + " >= ?", new String[] { mId, now, now }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : mPriceInCoins;
		} finally {
			// A new helper is opened on each call, so both the cursor and the database are closed
			// before returning, even when the query read no row.
			cursor.close();
			db.close();
		}
	}

	public int getTitleResId() {
		return mTitleResId;
	}

	public int getIconsResourceId() {
		return mIconsResourceId;
	}
}
