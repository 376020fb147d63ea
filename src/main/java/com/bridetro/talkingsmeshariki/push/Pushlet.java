/*
 * Reads a pushlet XML element into an optional sale: a bundle with activation and deactivation
 * times in milliseconds, plus a nested bundle mapping product id to price in coins. parseXML walks
 * the parser forward to the pushlet end tag and hands the sale's children to
 * parseSalesProductsXML. run later passes the bundle to SalesIntentService under the SaleInfo
 * keys. A pushlet without a sale element is still created, but running it does nothing.
 */
package com.bridetro.talkingsmeshariki.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.content.SalesIntentService;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Pushlet {
    private static final String TAG = Pushlet.class.getSimpleName();
    /**
     * Sale bundle, or null when the pushlet had no sale element.
     */
    private final Bundle mParams;

    private Pushlet(Bundle params) {
        mParams = params;
    }

    /**
     * Hands the sale bundle to SalesIntentService; a pushlet that had no sale element has nothing
     * to hand over and returns false.
     */
    public boolean run(Context context) {
        if (mParams == null) {
            return false;
        }
        Intent msgIntent = new Intent(context, SalesIntentService.class);
        msgIntent.putExtra(SaleInfo.SALES_BUNDLE_NAME, mParams);
        context.startService(msgIntent);
        return true;
    }

    /**
     * Advances from the current position until the pushlet end tag, so the parser ends on that tag
     * for the caller. Returns null when a sale's dates are missing or malformed.
     */
    public static Pushlet parseXML(XmlPullParser xpp) throws IOException, XmlPullParserException {

        boolean isFinished = false;

        Bundle saleParams = null;

        while (!isFinished) {
            // Advances before reading, so the event the caller left the parser on is not processed
            // again.
            int eventType = xpp.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String startTag = xpp.getName();
                    if (startTag.equalsIgnoreCase("pushlet")) {
                        // the pushlet tag itself carries nothing to read
                    } else if (startTag.equalsIgnoreCase("sale")) {

                        // The pattern has no zone, so dates are read in the device's default time
                        // zone.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                        String strActivationDate = xpp.getAttributeValue(null, "activationDate");
                        String strDeactivationDate = xpp.getAttributeValue(null, "deactivationDate");

                        Date activationDate;
                        Date deactivationDate;
                        try {
                            activationDate = simpleDateFormat.parse(strActivationDate);
                            deactivationDate = simpleDateFormat.parse(strDeactivationDate);
                        } catch (ParseException | NullPointerException e) {
                            Log.w(TAG, "parseXML: can't parse sale dates", e);
                            return null;
                        }


                        // Each sale element builds a new bundle, so with several sales only the
                        // last one is kept.
                        saleParams = new Bundle();
                        saleParams.putLong(SaleInfo.KEY_START_DATE, activationDate.getTime());
                        saleParams.putLong(SaleInfo.KEY_END_DATE, deactivationDate.getTime());

                        // Get sale products
                        Bundle products = parseSalesProductsXML(xpp);

                        // parseSalesProductsXML consumes events through the sale end tag, so the
                        // outer loop resumes after the sale.
                        saleParams.putBundle(SaleInfo.KEY_PRODUCTS, products);

                    }

                    break;
                case XmlPullParser.END_TAG:
                    String endTag = xpp.getName();
                    if (endTag.equalsIgnoreCase("pushlet")) {
                        isFinished = true;
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                default:
                    break;
            }

        }

        // saleParams is still null when no sale element was seen, and run then returns false.
        return new Pushlet(saleParams);
    }

    /**
     * Collects product elements until the sale end tag into a bundle keyed by product id, with the
     * integer priceInCoins as the value. A later product with the same id overwrites the earlier
     * one.
     */
    private static Bundle parseSalesProductsXML(XmlPullParser xpp) throws IOException, XmlPullParserException {
        boolean isFinished = false;
        Bundle products = new Bundle();
        while (!isFinished) {
            int eventType = xpp.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String startTag = xpp.getName();
                    if (startTag.equalsIgnoreCase("product")) {
                        String id = xpp.getAttributeValue(null, "id");
                        String strPrice = xpp.getAttributeValue(null, "priceInCoins");
                        int priceInCoins = 0;
                        try {
                            priceInCoins = Integer.parseInt(strPrice);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "parseSalesProductsXML: invalid price %s", strPrice);
                            // continue skips this product and moves on to the next parser event,
                            // because it ends the enclosing loop iteration and not just the
                            // switch.
                            continue;
                        }
                        products.putInt(id, priceInCoins);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTag = xpp.getName();
                    if (endTag.equalsIgnoreCase("sale")) {
                        isFinished = true;
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                default:
                    break;
            }

        }

        Log.v(TAG, "parseSalesProductsXML: products count=%d", products.keySet().size());
        return products;
    }

    /**
     * Keys shared with SalesIntentService: the name of the intent extra and the fields of the sale
     * bundle.
     */
    public interface SaleInfo {

        String SALES_BUNDLE_NAME = "sales_bundle";

        String KEY_START_DATE = "key_start_date";
        String KEY_END_DATE = "key_end_date";
        String KEY_PRODUCTS = "key_products";
    }
}
