/*
 * Card payment request with the same card accessor as PaymentRequest, which also implements
 * Request so it can be passed wherever that type is expected.
 */
package com.adyen.services.payment;

import com.adyen.framework.acm.Request;
import com.adyen.services.interfaces.CardRequestInterface;

public class PaymentRequestPos extends AbstractPaymentRequest implements Request, CardRequestInterface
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
