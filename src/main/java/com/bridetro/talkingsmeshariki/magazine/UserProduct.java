/*
 * Holds one row of the user's product list. It stores the product, whether it is on, whether its
 * button is enabled, the caption shown when it is on but can't be turned off, and whether it can
 * be turned off. Only the on state can change: the list fragment flips it after a switch, and the
 * adapter redraws from it.
 */
package com.bridetro.talkingsmeshariki.magazine;

import com.bridetro.talkingsmeshariki.purchases.Product;

class UserProduct{
    private boolean mTurnedOn;
    private final Product mProduct;
    private final int mInstalledCaptionResourceId;
    private final boolean mIsEnabled;
    private final boolean mCanBeTurnedOff;
    
    public UserProduct(Product product, boolean isTurnedOn, boolean isEnabled, int installedCaptionResourceId, boolean canBeTurnedOff) {
        mProduct = product;
        mTurnedOn = isTurnedOn;
        mInstalledCaptionResourceId = installedCaptionResourceId;
        mIsEnabled = isEnabled;
        mCanBeTurnedOff = canBeTurnedOff;
    }
    
    public UserProduct(Product product, boolean isTurnedOn, boolean isEnabled, int installedCaptionResourceId) {
        // The short form makes the item one that can't be turned off, so the adapter shows the
        // caption instead of a button while it is on.
        this(product, isTurnedOn, isEnabled, installedCaptionResourceId, false);
    }
    
    public Product getProduct() {
        return mProduct;
    }
    
    public boolean isTurnedOn() {
        return mTurnedOn;
    }
    
    public int getInstalledCaptionResourceId() {
        return mInstalledCaptionResourceId;
    }
    
    public boolean isEnabled(){
        return mIsEnabled;
    }
    
    public boolean canBeTurnedOff(){
        return mCanBeTurnedOff;
    }
    
    public void setTurnedOn(boolean on){
        mTurnedOn = on;
    }
}
