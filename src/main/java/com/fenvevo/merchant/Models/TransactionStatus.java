package com.fenvevo.merchant.Models;

/**
 * Enum of Transaction Status
 */
public enum TransactionStatus {

    /**
     * Codes in parentheses are backend status codes. UNKNOWN uses -1, and the client-only statuses
     * below take Integer.MIN_VALUE.
     */
    PENDING(10),
    SUCCESSFUL(11),
    FAILED(20),
    CUSTOMER_ENTRY_PENDING(30),
    CUSTOMER_ENTRY_CANCELLED(33)
    ,UNKNOWN(-1),
    CANCELLED_IN_APP,
    CANCELLED_IN_APP_LOCAL,
    SERVER_CONNECTION_LOST,
    READER_ERROR,
    READER_NOT_DETECTED,
    UNEXPECTED_RESPONSE
    ;

    private final int mCode;

    TransactionStatus() {
        // All client-only statuses share Integer.MIN_VALUE. valueOf(Integer.MIN_VALUE) therefore
        // returns CANCELLED_IN_APP, the first of them in declaration order.
        this(Integer.MIN_VALUE);
    }

    TransactionStatus(int backendStatusCode) {
        mCode = backendStatusCode;
    }

    /**
     * Backend status code
     *
     * @return in case it is defined (backend controlled statuses) it returns the value.
     * client statuses returns min_value.
     */
    public final int getCode() {
        return mCode;
    }

    /**
     * @return true if the transaction failure happened because of an explicit cancellation by the user/merchant
     */
    public final boolean isCancellation() {
        // Only these two count as cancellations. CANCELLED_IN_APP_LOCAL does not.
        return this == CUSTOMER_ENTRY_CANCELLED || this == CANCELLED_IN_APP;
    }

    /**
     * Returns true for statuses where transaction is still waiting for final results
     * Example: If the transaction status was CUSTOMER_ENTRY_PENDING it should keep on waiting for
     * final completion.
     *
     * @param status the value to verify if is pending or not
     */
    public static boolean isTransactionPending(TransactionStatus status) {
        // Only CUSTOMER_ENTRY_PENDING counts; PENDING returns false, and so does null.
        return status == CUSTOMER_ENTRY_PENDING;
    }

    /**
     * @param backendTxStatusCode backend transaction status code.
     * @return the matching enum status. If not, it returns Unknown (never returns null)
     */
    public static TransactionStatus valueOf(int backendTxStatusCode) {
        // Scans in declaration order, and the first status with an equal code wins. Any code with
        // no match, including 12, falls through to UNKNOWN.
        for (TransactionStatus status : TransactionStatus.values()) {
            if (backendTxStatusCode == status.mCode) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
