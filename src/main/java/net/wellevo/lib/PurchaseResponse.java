/*
 * Carries one purchase outcome to a PurchaseListener: the payment method, its PaymentState, the
 * transaction id, the meta info and the application server's answer. The constructor stores all
 * five values without checks, so any of them may be null. Each setter replaces a field afterwards,
 * so a listener that keeps this object sees any later change made through it.
 */
package net.wellevo.lib;

/**
 * The response from purchase that will be returned by {@link PurchaseListener#onPurchaseEventReceive(PurchaseResponse)}
 */
public class PurchaseResponse {
    private PaymentMethod paymentMethod;
    private PaymentState code;
    private String transactionId;
    private String metaInfo;
    /**
     * Raw text from the application server, kept exactly as given; setAnswerFromApplicationServer
     * can replace it after construction.
     */
    private String answerFromApplicationServer;

    public PurchaseResponse(PaymentMethod paymentMethod, PaymentState code, String transactionId, String metaInfo,
                            String answerFromApplicationServer) {
        this.paymentMethod = paymentMethod;
        this.code = code;
        this.transactionId = transactionId;
        this.metaInfo = metaInfo;
        this.answerFromApplicationServer = answerFromApplicationServer;
    }

    public String getAnswerFromApplicationServer() {
        return answerFromApplicationServer;
    }

    public PaymentState getCode() {
        return code;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Unique transaction Id
     *
     * @return transaction Id
     */
    public String getTransactionId() {
        return transactionId;
    }

    public void setAnswerFromApplicationServer(String answerFromApplicationServer) {
        this.answerFromApplicationServer = answerFromApplicationServer;
    }

    public void setCode(PaymentState code) {
        this.code = code;
    }

    public void setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
