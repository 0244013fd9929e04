/*
 * Extends the checkout data event with the card reader type and the card data, so the receiver
 * gets the directive, the handler, the checkout response and the card details in one object.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class SendEcomTxGwStartRequestEvent extends TxGwCheckoutDataEvent
{
    private final CardReaderDevice.DeviceType mReaderType;
    private final CardReaderDevice.CardInfo mCardData;

    public SendEcomTxGwStartRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, CheckoutResponseData checkoutResponse, CardReaderDevice.DeviceType readerType, CardReaderDevice.CardInfo cardData) {
        // The directive, handler and checkout response go to TxGwCheckoutDataEvent, and only the
        // reader fields are kept here.
        super(directive, handler, checkoutResponse);

        mReaderType = readerType;
        mCardData = cardData;
    }

    public CardReaderDevice.DeviceType getReaderType() {
        return mReaderType;
    }

    public CardReaderDevice.CardInfo getCardData() {
        return mCardData;
    }

}
