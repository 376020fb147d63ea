/*
 * Checked exception for purchase failures that carries an optional ErrorCode next to its message.
 */
package net.wellevo.lib.exception;

public class PurchaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public static enum ErrorCode {
        UNDEFINED,

        MARKET_LICENSE_IS_NOT_ACCEPTED,

        NO_INTERNET_CONNECTION,

        /**
         * You tried call the unregister method for not registered listener
         */
        UNREGISTERED_LISTENER,

        CONFIGURATION_ERROR,

        /**
         * The requested method is not supported
         */
        METHOD_IS_NOT_SUPPORTED,

        GOOGLE_IS_NOT_AVAILABLE,

    }


    /**
     * Stays null when the message-only constructor is used, so getErrorCode can return null.
     */
    ErrorCode errorCode;

    public PurchaseException(String throwable) {
        super(throwable);
    }

    public PurchaseException(ErrorCode errorCode, String throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
