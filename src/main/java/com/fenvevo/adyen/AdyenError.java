/*
 * Pairs a failure category from the nested Status enum with a message, as a Throwable that callers
 * can inspect by status.
 */
package com.fenvevo.adyen;

public class AdyenError extends Throwable {

    public enum Status {
        NETWORK_ERROR,
        BTLE_ERROR,
        TERMINAL_ERROR,
        TRANSACTION_ERROR,
        UNEXPECTED_ERROR,
        APP_NOT_REGISTERED_ERROR,
        APP_REGISTRATION_ERROR
    }

    private final Status mStatus;
    private final String mAdyenErrorMessage;

    public AdyenError(final Status status, final String adyenErrorMessage) {
        super(adyenErrorMessage);

        mStatus = status;
        mAdyenErrorMessage = adyenErrorMessage;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Returns the stored field, which matches the superclass message because the constructor
     * passes the same string to super.
     */
    @Override
    public String getMessage() {
        return mAdyenErrorMessage;
    }
}
