/*
 * Plain mutable holder of seven public listener fields, one for each callback kind, with no
 * accessors and no checks. Any field stays null until a caller assigns it. Every piece of code
 * given the same instance sees the same fields, so assigning or clearing a listener here changes
 * what all of them read.
 */
package com.adyen.library.real;

import com.adyen.library.callbacks.AdditionalDataListener;
import com.adyen.library.callbacks.DynamicCurrencyConversionListener;
import com.adyen.library.callbacks.GratuityListener;
import com.adyen.library.callbacks.PinDigitEnteredListener;
import com.adyen.library.callbacks.PrintReceiptListener;
import com.adyen.library.callbacks.ReferralListener;
import com.adyen.library.callbacks.SignatureListener;

/**
 * The app's callbacks for the running transaction, as set on the library.
 */
public class CallbackListenerHolder {

    public SignatureListener signatureListener;
    public PrintReceiptListener printReceiptListener;
    public AdditionalDataListener additionalDataListener;
    public DynamicCurrencyConversionListener dynamicCurrencyConversionListener;
    public GratuityListener gratuityListener;
    public PinDigitEnteredListener pinDigitEnteredListener;
    public ReferralListener referralListener;
}
