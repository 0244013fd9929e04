/*
 * Names the options a tender can carry, such as receipt and attendant-action handlers, keyed
 * entry, PIN bypass and gratuity prompts.
 */
package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.EnumRestriction;

/**
 * The allowed names are one comma-separated string, so renaming a constant means editing this
 * string too.
 */
@EnumRestriction(allowed = "ReceiptHandler,AttendantActionHandler,GetAdditionalData,KeyedCardDetailsHandler,NoProcess,KeyedEntry,ResetCurrentTender,BypassPin,AskGratuity")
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

    AskGratuity
    
}
