/*
 * Adds a manually entered card number to the checkout data event, so the receiver gets it along
 * with the directive, the handler and the checkout response.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public class SendManualEntryRequestEvent extends TxGwCheckoutDataEvent {
    /**
     * Stored exactly as passed in. This class neither encrypts nor decrypts the value.
     */
    private final String mEncryptedPan;

    public SendManualEntryRequestEvent(String encryptedPan, CheckoutResponseData checkoutResponseData, Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler, checkoutResponseData);
        mEncryptedPan = encryptedPan;
    }

    public String getEncryptedPan() {
        return mEncryptedPan;
    }
}
