package com.adyen.services.payment;

import com.adyen.services.common.Amount;

import java.util.Map;

/** What a payment request offers for choosing the acquirer account. */
public interface AcquirerAccountSelectorData {

	String getShopperIP();

	Amount getAmount();

	String getShopperInteraction();

	ForexQuote getDccQuote();

	Map<String, String> getAdditionalData();
}
