/*
 * Checked exception for internal purchase-library failures, with an optional ErrorCode beside the
 * message.
 */
package net.wellevo.lib.exception;

/**
 * Internal exception
 */
public class PurchaseInternalException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Error Code
     */
    public static enum ErrorCode {

        UNDEFINED,

        /**
         * The HTTP request is already stored in the database.
         */
        HTTP_REQUEST_ALREADY_EXIST_IN_DB,

    }

    /**
     * Null when the message-only constructor built the exception, so getErrorCode callers must
     * handle null.
     */
    ErrorCode errorCode;

    public PurchaseInternalException(String throwable) {
        super(throwable);
    }

    public PurchaseInternalException(ErrorCode errorCode, String throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
