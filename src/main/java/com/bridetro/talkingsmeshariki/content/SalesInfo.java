/*
 * Holds one product sale: a product id, begin and end dates and a price, built from date strings,
 * epoch milliseconds or Date objects.
 */
package com.bridetro.talkingsmeshariki.content;

import java.util.Date;

public class SalesInfo {

    private String mProductID;
    private Date mBeginDate;
    private Date mEndDate;
    private int mPrice;

    public SalesInfo(String productId, String beginDate, String endDate, int price) {
        mProductID = productId;
        mPrice = price;
        // String dates go through Date's parsing constructor, which throws
        // IllegalArgumentException on text it cannot parse.
        mBeginDate = new Date(beginDate);
        mEndDate = new Date(endDate);
    }

    public SalesInfo(String productId, long beginDate, long endDate, int price) {
        mProductID = productId;
        mPrice = price;
        mBeginDate = new Date(beginDate);
        mEndDate = new Date(endDate);
    }
    
    public SalesInfo(String productId, Date beginDate, Date endDate, int price) {
        mProductID = productId;
        mPrice = price;
        mBeginDate = beginDate;
        mEndDate = endDate;
    }
}
