/*
 * Lists, in declaration order, the 34 states a tender can report, from INITIAL through card
 * reading, application selection, gratuity, currency choice, PIN entry, receipts, referral and
 * signature checks to final outcomes such as APPROVED, DECLINED and CANCELLED. The class
 * annotation attaches version data to twelve of these constants.
 */
package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.SoapEnumVersion;
import org.adyen.mvesoap.annotations.SoapEnumVersions;

/**
 * Each entry names a constant (in), a version number (addedInVersion) and another constant
 * (beforeAdded). Nine constants are tagged 9 and the three DCC states 10. Every beforeAdded is
 * TENDER_CREATED or PROCESSING_TENDER, neither of which has an entry of its own. WAIT_FOR_PIN,
 * PIN_DIGIT_ENTERED and ASK_GRATUITY use PROCESSING_TENDER; the rest use TENDER_CREATED. Renaming
 * a constant requires matching edits to these strings.
 */
@SoapEnumVersions(
        values = {
                @SoapEnumVersion(addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "CARD_INSERTED"),
                @SoapEnumVersion(addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "CARD_SWIPED"),
                @SoapEnumVersion(addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "WAIT_FOR_APP_SELECTION"),
                @SoapEnumVersion(addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "APPLICATION_SELECTED"),
                @SoapEnumVersion(addedInVersion = 9, beforeAdded = "PROCESSING_TENDER", in = "WAIT_FOR_PIN"),
                @SoapEnumVersion(addedInVersion = 9, beforeAdded = "PROCESSING_TENDER", in = "PIN_DIGIT_ENTERED"),
                @SoapEnumVersion(addedInVersion = 9, beforeAdded = "PROCESSING_TENDER", in = "ASK_GRATUITY"),
                @SoapEnumVersion(addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "GRATUITY_ENTERED"),
                @SoapEnumVersion(addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "PIN_ENTERED"),
                @SoapEnumVersion(addedInVersion = 10, beforeAdded = "TENDER_CREATED", in = "ASK_DCC"),
                @SoapEnumVersion(addedInVersion = 10, beforeAdded = "TENDER_CREATED", in = "DCC_ACCEPTED"),
                @SoapEnumVersion(addedInVersion = 10, beforeAdded = "TENDER_CREATED", in = "DCC_REJECTED") })
public enum TenderStates {
    // Declaration order fixes ordinal() and compareTo, so inserting a constant in the middle
    // shifts the ordinals of every constant after it.
    INITIAL,
    TENDER_CREATED,
    CARD_INSERTED,
    CARD_SWIPED,
    WAIT_FOR_APP_SELECTION,
    APPLICATION_SELECTED,
    WAIT_FOR_AMOUNT_ADJUSTMENT,
    ASK_GRATUITY,
    GRATUITY_ENTERED,
    ASK_DCC,
    DCC_ACCEPTED,
    DCC_REJECTED,
    PROCESSING_TENDER,
    WAIT_FOR_PIN,
    PIN_DIGIT_ENTERED,
    PIN_ENTERED,
    PROVIDE_CARD_DETAILS,
    CARD_DETAILS_PROVIDED,
    PRINT_RECEIPT,
    RECEIPT_PRINTED,
    REFERRAL,
    REFERRAL_CHECKED,
    CHECK_SIGNATURE,
    SIGNATURE_CHECKED,
    ADDITIONAL_DATA_AVAILABLE,
    ERROR,
    APPROVED,
    DECLINED,
    CANCELLED,
    ACKNOWLEDGED,
    BEEP_ALERT,
    BEEP_OK,
    CONTACTLES_CARD_UNSUPPORTED,
    SWIPE_CARD
}
