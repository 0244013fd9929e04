/*
 * Card payment request that adds a Card to the shared request fields and exposes it through
 * CardRequestInterface.
 */
package com.adyen.services.payment;

import com.adyen.services.interfaces.CardRequestInterface;

public class PaymentRequest extends AbstractPaymentRequest implements CardRequestInterface
{
	private Card card;
	
	@Override
	public Card getCard()
	{
		return card;
	}
	
	@Override
	public void setCard(Card card)
	{
		this.card = card;
	}
}
