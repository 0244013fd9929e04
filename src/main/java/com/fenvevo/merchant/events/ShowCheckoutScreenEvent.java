/*
 * Carries a server directive to whoever shows the checkout screen.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.serverdriven.model.Directive;

public class ShowCheckoutScreenEvent {
	private Directive mDirective;

	public ShowCheckoutScreenEvent(Directive directive) {
		mDirective = directive;
	}

	public Directive getDirective() {
		return mDirective;
	}
}
