/*
 * Wraps a directive, a response progress handler and Params into one dynamic checkout event that
 * requests a tutorial update. The Params reference is fixed once set.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

public class SendMerchantTutorialUpdateEvent extends DynamicCheckoutEvent {
	private final Params mParams;

	public SendMerchantTutorialUpdateEvent(Directive directive, RpcEventProgressHelper.ResponseProgressHandler handler, Params params) {
		super(directive, handler);
		mParams = params;
	}

	public Params getParams() {
		return mParams;
	}
}
