/*
 * Tells the merchant's copy of a receipt apart from the cardholder's copy.
 */
package com.adyen.library;

public enum ReceiptType {
    MerchantReceipt, CardHolderReceipt
}
