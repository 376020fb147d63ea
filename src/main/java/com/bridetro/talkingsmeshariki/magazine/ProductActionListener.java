/*
 * Lets shop panels report the user's choice on a product as a single action.
 */
package com.bridetro.talkingsmeshariki.magazine;

public interface ProductActionListener {
    enum ProductAction {
        APPLY, PURCHASE, DOWNLOAD, DOWNLOAD_CANCEL;
    }

    public void onProductAction(ProductAction action);
}
