/*
 * Orders utensils by the coin price of the matching product, which it looks up in the
 * ProductManager given at construction.
 */
package com.bridetro.talkingsmeshariki.utensil;

import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductCategory;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;

import java.util.Comparator;

public class UtensilsPriceComparator implements Comparator<Utensil> {
	
	private final ProductManager mProductManager;
	
	public UtensilsPriceComparator(ProductManager productManager) {
		this.mProductManager = productManager;
	}

	@Override
	public int compare(Utensil left, Utensil right) {
		int result = 0;
        // equal utensils compare as equal
        if (left.equals(right)) {
            result = 0;
        }
        else {
        	// The product is found by the utensil's id under ProductCategory.UTENSIL, so each
        	// utensil is expected to have a product with the same id.
        	final Product product1 = this.mProductManager.getProduct(ProductCategory.UTENSIL, left.getId()); 
        	final Product product2 = this.mProductManager.getProduct(ProductCategory.UTENSIL, right.getId()); 

        	// equal products compare as equal
            if (product1.equals(product2)) {
            	result = 0;
            }
            else {
        		// The price difference gives ascending order: 30 coins against 50 coins gives -20,
        		// so the cheaper utensil comes first.
        		result = product1.getPriceInCoins() - product2.getPriceInCoins();
            }
        }
		return result;
	}
}
