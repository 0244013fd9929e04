package com.adyen.services.posregister;

/**
 * Identifies the current state of the transaction to modify
 */
public enum ModifyStates {
    /**
     * The receipt has been printed
     */
    ReceiptPrinted,

    /**
     * The amount has to be adjusted
     */
    AdjustAmount,

    /**
     * No payment has to be processed
     */
    Cancel,

    /**
     * The payment has to be processed
     */
    JustProcess,

    /**
     * The shopper signature has been verified
     */
    SignatureVerified,

    /**
     * Referral in order to get confirmation
     */
    Referral,

    /**
     * Card details have been provided
     */
    CardDetailsProvided,
    /**
     * The trailing comma after the last constant is legal Java. More constants can follow it.
     */
    DataAcknowledged,
}
