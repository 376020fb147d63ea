/*
 * Holds one purchase for statistics. The private constructor checks the price and required
 * strings, stores them and builds an id; the public constructor runs it and then sets the tax
 * percent. StatisticsManager.logTransaction builds instances and posts them as TRANSACTION
 * messages, and getters expose the fields.
 */
package com.bridetro.talkingsmeshariki.statistics;

import com.bridetro.talkingsmeshariki.util.StringUtils;

import java.math.BigDecimal;
import java.util.Calendar;

public class TransactionEvent {
    private BigDecimal mPrice;
    private String mId;
    private String mSKU;
    private String mAffiliation;
    private String mProductCategory;
    private String mProductName;
    private BigDecimal mTaxPercent;

    /**
     * Price must be non-null and at least zero (zero is accepted); affiliation, SKU, name and
     * category must all be non-empty, checked after the price.
     */
    private TransactionEvent(final String affiliation, final BigDecimal price, final String productSKU, final String productName, final String productCategory) {
        if (price.doubleValue() < 0d) {
            throw new IllegalArgumentException("invalid price " + price);
        }
        mPrice = price;

        if (StringUtils.anyNullOrEmpty(affiliation, productSKU, productName, productCategory)) {
            throw new IllegalArgumentException("one of the paramaters is empty or null ");
        }

        mAffiliation = affiliation;
        mSKU = productSKU;
        mProductName = productName;
        mProductCategory = productCategory;

        Calendar cal = Calendar.getInstance();
        // Id is SKU, underscore, current milliseconds: SKU "coins_100" at 12345 ms gives
        // "coins_100_12345", so two events for one SKU in the same millisecond share an id.
        mId = mSKU + "_" + Long.toString(cal.getTimeInMillis());
        // Zero default, replaced by the public constructor.
        mTaxPercent = new BigDecimal(0);
    }

    public TransactionEvent(final String affiliation, final BigDecimal price, final String productSKU, final String productName, final String productCategory, final BigDecimal taxPercent) {
        this(affiliation, price, productSKU, productName, productCategory);
        // Assigned after validation and not itself checked.
        mTaxPercent = taxPercent;
    }

    public String getAffiliation() {
        return mAffiliation;
    }

    public BigDecimal getPrice() {
        return mPrice;
    }

    public String getId() {
        return mId;
    }

    public String getSKU() {
        return mSKU;
    }

    public String getCategory() {
        return mProductCategory;
    }

    public String getName() {
        return mProductName;
    }

    public BigDecimal getTaxPercent() {
        return mTaxPercent;
    }
}
