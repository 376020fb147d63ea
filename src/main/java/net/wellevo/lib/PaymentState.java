package net.wellevo.lib;

/**
 * State of a purchase as delivered to a {@link PurchaseListener}. The ordinal travels in the
 * "paymentState" intent extra and 0 is read when it is absent, so keep the order.
 */
public enum PaymentState {

    /**
     * Ordinal 0 is what a missing paymentState extra reads as, so new states go at the end.
     */
    CANCELLED,

    FAILED,

    /** Google charged the money; the billing server has not verified the purchase yet */
    MONEY_CHARGED,

    /** The billing server verified and confirmed the purchase */
    PURCHASE_CONFIRMED,

    UNABLE_TO_RECEIVE_CONFIRM,

}
