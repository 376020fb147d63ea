package net.wellevo.lib;

/**
 * Payment methods. The ordinal is stored in the transaction storage and read back with
 * values()[ordinal]: keep the order.
 */
public enum PaymentMethod {

    /** Operator (SMS) billing: not supported */
    PAYMENT_METHOD1,

    /** Google Play in-app billing v3 */
    PAYMENT_METHOD2,

}
