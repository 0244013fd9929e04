/*
 * Adds no fields of its own. The distinct class type lets receivers tell this start request apart
 * from other checkout data events that carry the same data.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public class SendTxGwAdyenStartRequestEvent extends TxGwCheckoutDataEvent {
	public SendTxGwAdyenStartRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, CheckoutResponseData checkoutResponse) {
		super(directive, handler, checkoutResponse);
	}
}
