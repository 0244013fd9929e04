/*
 * Abstract base for server-driven checkout events, holding a directive and a progress handler. The
 * handler is fixed at construction, while setDirective can replace the directive. The getters are
 * final, so subclasses cannot change what they return.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public abstract class DynamicCheckoutEvent {

    private Directive mDirective;
    private final RpcEventProgressHelper.RpcEventHandler mHandler;

    public DynamicCheckoutEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        mDirective = directive;
        mHandler = handler;
    }

    public final RpcEventProgressHelper.RpcEventHandler getHandler() {
        return mHandler;
    }

    public final Directive getDirective() {
        return mDirective;
    }

    public void setDirective(Directive directive) {
        mDirective = directive;
    }
}
