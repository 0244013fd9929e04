/*
 * Lists eleven tender option flags as plain enum constants with no fields or behaviour.
 */
package com.adyen.library.util;

public enum TenderOptions {
    ReceiptHandler,
    AttendantActionHandler,
    GetAdditionalData,
    KeyedCardDetailsHandler,
    NoProcess,
    KeyedEntry,
    ResetCurrentTender,
    BypassPin,
    DontPrintReceipt,
    AskGratuity,
    NoCTLS
}
