package net.wellevo.lib.exception;

/**
 * The library is not configured (e.g. the PROMOTION_ID meta-data is missing)
 */
public class PurchaseConfigurationException extends PurchaseException {

    private static final long serialVersionUID = 1L;

    /**
     * The given string is passed on unchanged, always with ErrorCode.CONFIGURATION_ERROR.
     */
    public PurchaseConfigurationException(String throwable) {
        super(ErrorCode.CONFIGURATION_ERROR, throwable);
    }

}
