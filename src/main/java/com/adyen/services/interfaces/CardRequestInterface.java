package com.adyen.services.interfaces;

import com.adyen.services.payment.Card;

/** A request that carries card details. */
public interface CardRequestInterface {

	Card getCard();

	void setCard(Card card);
}
