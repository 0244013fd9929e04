/*
 * Base for payment events; it holds a progress handler that is fixed at construction and passed up
 * by each subclass.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

public class PaymentEvent {

    private final RpcEventProgressHelper.RpcEventHandler mHandler;

    public PaymentEvent(RpcEventProgressHelper.RpcEventHandler handler) {
        mHandler = handler;
    }

    public RpcEventProgressHelper.RpcEventHandler getHandler() {
        return mHandler;
    }
}
