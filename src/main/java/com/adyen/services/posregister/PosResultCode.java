/*
 * Result codes a POS transaction can report, from approval through declines and card, PIN,
 * terminal and withdrawal problems. The @SoapEnumVersions entries tag seven constants with the
 * version that added them and a beforeAdded constant: SHOPPER_CANCELLED pairs with CANCELLED, and
 * the PIN, ACQUIRER_FRAUD and withdrawal codes pair with DECLINED.
 */
package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.SoapEnumVersion;
import org.adyen.mvesoap.annotations.SoapEnumVersions;

/**
 * Result codes
 */
@SoapEnumVersions(values = {
        @SoapEnumVersion(addedInVersion = 9, in = "SHOPPER_CANCELLED", beforeAdded = "CANCELLED"),
        @SoapEnumVersion(addedInVersion = 9, in = "INVALID_PIN", beforeAdded = "DECLINED"),
        @SoapEnumVersion(addedInVersion = 9, in = "PIN_TRIES_EXCEEDED", beforeAdded = "DECLINED"),
        @SoapEnumVersion(addedInVersion = 9, in = "PIN_VALIDATION_NOT_POSSIBLE", beforeAdded = "DECLINED"),
        @SoapEnumVersion(addedInVersion = 10, in = "ACQUIRER_FRAUD", beforeAdded = "DECLINED"),
        @SoapEnumVersion(addedInVersion = 11, in = "WITHDRAWAL_AMOUNT_EXCEEDED", beforeAdded = "DECLINED"),
        @SoapEnumVersion(addedInVersion = 11, in = "WITHDRAWAL_COUNT_EXCEEDED", beforeAdded = "DECLINED")
})
public enum PosResultCode {
    // Constants without a version entry, such as UNKNOWN or PENDING, carry no beforeAdded pairing.
    UNKNOWN,
    APPROVED,
    DECLINED,
    REFERRAL,
    ERROR,
    BLOCK_CARD,
    CARD_EXPIRED,
    INVALID_AMOUNT,
    INVALID_CARD,
    ISSUER_UNAVAILABLE,
    NOT_SUPPORTED,
    NOT_ENOUGH_BALANCE,
    PENDING,
    CANCELLED,
    ACQUIRER_FRAUD,
    TERMINAL_IN_USE,
    RECEIPT_NOT_PRINTED,
    TERMINAL_UNAVAILABLE,
    INVALID_MERCHANT,
    UNFINISHED_TENDER,
    TERMINAL_NOT_CONFIGURED,
    SHOPPER_CANCELLED,
    INVALID_PIN,
    PIN_TRIES_EXCEEDED,
    PIN_VALIDATION_NOT_POSSIBLE,
    WITHDRAWAL_AMOUNT_EXCEEDED,
    WITHDRAWAL_COUNT_EXCEEDED
}
