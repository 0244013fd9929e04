/*
 * Shared base for events that need both a dynamic checkout directive with its handler and the
 * checkout response data. Subclasses add their own payload.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public abstract class TxGwCheckoutDataEvent extends DynamicCheckoutEvent {
	private final CheckoutResponseData mCheckoutResponseData;

	/**
	 * The directive and handler go to DynamicCheckoutEvent, and only the checkout response is kept
	 * at this level.
	 */
	public TxGwCheckoutDataEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, CheckoutResponseData checkoutResponse) {
		super(directive, handler);
		mCheckoutResponseData = checkoutResponse;
	}

	public CheckoutResponseData getCheckoutResponseData() {
		return mCheckoutResponseData;
	}
}
