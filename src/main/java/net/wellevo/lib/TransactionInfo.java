/*
 * Plain mutable holder for one transaction's details: payment method, id, date, product name, a
 * free-form meta string and five separate boolean flags. It has no logic of its own. Each getter
 * returns the field exactly as its setter last stored it. Object fields stay null and flags stay
 * false until set.
 */
package net.wellevo.lib;

import java.util.Date;

public class TransactionInfo {

    private PaymentMethod paymentMethod;
    private String transactionId;
    /**
     * Stored by reference: the setter keeps the caller's Date object and the getter hands back
     * that same object, so a later change to it also changes this record.
     */
    private Date transactionDate;
    /**
     * The five flags are not tied to each other. Setting one never changes another, so any
     * required order of these steps must be kept by the caller.
     */
    private boolean applicationServerInformed;
    private boolean monetizationServerInformed;
    private String productName;
    private boolean androidApplicationInformedAboutMoneyCharged;
    private boolean androidApplicationInformedAboutConfirmation;
    private boolean moneyCharged;
    /**
     * Free-form text; nothing here checks its format, and it stays null until setMetaInfo is
     * called.
     */
    private String metaInfo;

    public String getMetaInfo() {
        return metaInfo;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public String getProductName() {
        return productName;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isAndroidApplicationInformedAboutConfirmation() {
        return androidApplicationInformedAboutConfirmation;
    }

    public boolean isAndroidApplicationInformedAboutMoneyCharged() {
        return androidApplicationInformedAboutMoneyCharged;
    }

    public boolean isApplicationServerInformed() {
        return applicationServerInformed;
    }

    public boolean isMonetizationServerInformed() {
        return monetizationServerInformed;
    }

    public boolean isMoneyCharged() {
        return moneyCharged;
    }

    public void setAndroidApplicationInformedAboutConfirmation(
            boolean androidApplicationInformedAboutConfirmation) {
        this.androidApplicationInformedAboutConfirmation = androidApplicationInformedAboutConfirmation;
    }

    public void setAndroidApplicationInformedAboutMoneyCharged(
            boolean androidApplicationInformedAboutMoneyCharged) {
        this.androidApplicationInformedAboutMoneyCharged = androidApplicationInformedAboutMoneyCharged;
    }

    public void setApplicationServerInformed(boolean applicationServerInformed) {
        this.applicationServerInformed = applicationServerInformed;
    }

    public void setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
    }

    public void setMonetizationServerInformed(boolean monetizationServerInformed) {
        this.monetizationServerInformed = monetizationServerInformed;
    }

    public void setMoneyCharged(boolean moneyCharged) {
        this.moneyCharged = moneyCharged;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

}
