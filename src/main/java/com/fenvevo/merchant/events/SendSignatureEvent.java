/*
 * Sends a signature step for the current payment, made up of Params and a result handler, along
 * with the transaction id that OrderModel's shared instance reports when the event is built.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Params;

public class SendSignatureEvent extends PaymentEvent {
    private final String mTransactionId;
    private final Params mParams;

    public SendSignatureEvent(Params params, RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        // The id is read once here, so later changes to the order do not change this event.
        mTransactionId = OrderModel.Instance().getTransactionId();
        mParams = params;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public Params getParams() {
        return mParams;
    }
}
