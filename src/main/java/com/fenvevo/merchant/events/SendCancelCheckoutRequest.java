/*
 * Passes its Directive and RpcEventHandler to DynamicCheckoutEvent; only the subclass type sets it
 * apart from its siblings.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public class SendCancelCheckoutRequest extends DynamicCheckoutEvent {

    public SendCancelCheckoutRequest(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        super(directive, handler);
    }
}
