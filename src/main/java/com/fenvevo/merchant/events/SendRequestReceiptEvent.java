/*
 * Pairs Params with a directive and a response progress handler in one dynamic checkout event that
 * requests a receipt.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * This is used to pass dynamic checkout parameters.
 */
public class SendRequestReceiptEvent extends DynamicCheckoutEvent {

	private Params mParams;

	public SendRequestReceiptEvent(Directive directive, RpcEventProgressHelper.ResponseProgressHandler handler, Params params) {
		super(directive, handler);
		mParams = params;
	}

	public Params getParams() {
		return mParams;
	}
}
