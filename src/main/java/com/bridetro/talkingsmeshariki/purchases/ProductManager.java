package com.bridetro.talkingsmeshariki.purchases;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.youtube.util.ApplicationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The product catalogue (res/xml/products.xml) and the record of bought products with their
 * purchase times. Free products count as owned.
 */
public class ProductManager {

	private static final String PRODUCT_TAG = "product";
	/**
	 * Changing this name forgets every purchase.
	 */
	private static final String PREFERENCE_NAME = "nopirktas_partikums";

	private static ProductManager sInstance;

	/**
	 * Keeps products.xml order for getProducts. A repeated id replaces the earlier product but
	 * keeps its first position.
	 */
	private final Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
	private final SharedPreferences mPurchases;
	/**
	 * Only one listener. Each new PurchaseController replaces the previous one.
	 */
	private PurchaseListener mPurchaseListener;

	/**
	 * Told about every product bought.
	 */
	public interface PurchaseListener {
		void onProductPurchased(Product product);
	}

	private ProductManager(Context context) {
		mPurchases = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		XmlResourceParser parser = context.getResources().getXml(R.xml.products);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && PRODUCT_TAG.equals(parser.getName())) {
					Product product = new Product(parser.getAttributeValue(null, "id"),
							ProductCategory.valueOf(parser.getAttributeValue(null, "category")),
							parser.getAttributeValue(null, "idInCategory"),
							parser.getAttributeIntValue(null, "price", 0),
							parser.getAttributeResourceValue(null, "title", 0),
							parser.getAttributeResourceValue(null, "icon", 0));
					mProducts.put(product.getId(), product);
				}
			}
		} catch (XmlPullParserException e) {
			// The catalogue is a bundled resource. Failing to read it is unrecoverable.
			throw new Error(e);
		} catch (IOException e) {
			throw new Error(e);
		} finally {
			parser.close();
		}
	}

	public static synchronized ProductManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ProductManager(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * @return the product, or null for an unknown or null id
	 */
	public Product getProduct(String productId) {
		return productId == null ? null : mProducts.get(productId);
	}

	/**
	 * @return the product of that category and id in it, or null
	 */
	public Product getProduct(ProductCategory category, String productIdInCategory) {
		for (Product product : mProducts.values()) {
			// Every product needs idInCategory, or this comparison throws NullPointerException.
			if (product.getCategory() == category && product.getProductIdInCategory().equals(productIdInCategory)) {
				return product;
			}
		}
		return null;
	}

	/**
	 * @return a new list of the category's products, in catalogue order
	 */
	public List<Product> getProducts(ProductCategory category) {
		List<Product> result = new ArrayList<Product>();
		for (Product product : mProducts.values()) {
			if (product.getCategory() == category) {
				result.add(product);
			}
		}
		return result;
	}

	/**
	 * @return true if the product was bought or is free; false for null
	 */
	public boolean isProductAvailable(Product product) {
		// Free means list price 0, not a sale price that is currently 0. Ownership is the presence
		// of the key.
		return product != null && (product.getPriceInCoins() == 0 || mPurchases.contains(product.getId()));
	}

	/**
	 * @return when the product was bought; 0 for free, unbought or unknown products
	 */
	public Long getPurchaseTime(ProductCategory category, String productIdInCategory) {
		Product product = getProduct(category, productIdInCategory);
		return product == null ? 0L : mPurchases.getLong(product.getId(), 0L);
	}

	/**
	 * Records the product as bought now and tells the purchase listener.
	 */
	public void setProductPurchased(Product product) {
		// Key is the product id, value the purchase time in milliseconds.
		mPurchases.edit().putLong(product.getId(), System.currentTimeMillis()).commit();
		// Read once, so a concurrent setPurchaseListener(null) cannot null it between the check
		// and the call.
		PurchaseListener listener = mPurchaseListener;
		if (listener != null) {
			listener.onProductPurchased(product);
		}
	}

	public void setPurchaseListener(PurchaseListener listener) {
		mPurchaseListener = listener;
	}

	/**
	 * Forgets every purchase. Works only in debug mode.
	 */
	public void reset(ApplicationUtils utils) {
		if (utils.isDebuggable()) {
			mPurchases.edit().clear().commit();
		}
	}
}
