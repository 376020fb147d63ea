package net.wellevo.lib;

/**
 * Main interface for receiving payment status
 */
public interface PurchaseListener {
    /**
     * Called with the outcome of a purchase; unregisterListener stops these calls for the current
     * transaction.
     */
    void onPurchaseEventReceive(PurchaseResponse response);
}
