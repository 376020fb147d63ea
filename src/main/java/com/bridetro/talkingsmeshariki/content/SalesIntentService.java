/*
 * Replaces the stored sales with those carried by an intent. On the IntentService worker thread it
 * reads a bundle holding one start date, one end date and a map from product id to price. It then
 * deletes every existing sale through the content provider and inserts one row per product.
 */
package com.bridetro.talkingsmeshariki.content;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

/**
 * Stores received sales information through the content provider.
 */
public class SalesIntentService extends IntentService {

    private static final String TAG =  SalesIntentService.class.getSimpleName();

    public SalesIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ContentResolver contentResolver = getContentResolver();

        Bundle bundle = intent.getBundleExtra("sales_bundle");
        long beginDate = bundle.getLong("key_start_date");
        long endDate = bundle.getLong("key_end_date");
        Bundle products = bundle.getBundle("key_products");

        // delete existing sales
        contentResolver.delete(TalkingSmesharikiContentProvider.buildUriForSales(), null, null);

        // insert new entries
        Set<String> keySet = products.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String product = iterator.next();
            int price = products.getInt(product);
            // A price of zero or below skips the product, and getInt gives 0 when a value is not
            // an int, so a map of a=50 and b=0 yields a single row for a.
            if (price > 0) {
                ContentValues cv = new ContentValues();
                cv.put(DatabaseHelper.BEGIN_DATE_COL, beginDate);
                cv.put(DatabaseHelper.END_DATE_COL, endDate);
                cv.put(DatabaseHelper.PRODUCT_ID_COL, product);
                cv.put(DatabaseHelper.PRICE_COL, price);

                contentResolver.insert(TalkingSmesharikiContentProvider.buildUriForSales(), cv);
            }
        }
    }

}
