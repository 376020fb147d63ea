/*
 * Orders products by ascending coin price by subtracting the prices: prices 30 and 50 give -20, so
 * 30 sorts first.
 */
package com.bridetro.talkingsmeshariki.magazine;

import com.bridetro.talkingsmeshariki.purchases.Product;

import java.util.Comparator;

public class ProductsPriceComparator implements Comparator<Product> {

    @Override
    public int compare(Product lhs, Product rhs) {
        return lhs.getPriceInCoins() - rhs.getPriceInCoins();
    }

}
