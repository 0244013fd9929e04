/*
 * Input for requesting a currency quote: a base amount, the target currency, the quote type, and
 * the account and reference it is made for.
 */
package com.adyen.services.payment;

import com.adyen.services.common.Amount;

public class ForexQuoteRequest
{
	private Amount baseAmount;
	private String forexType;
	private String targetCurrency;

	private String account;
	private String accountType;
	private String reference;
	
	@Override
	public String toString()
	{
		StringBuilder res = new StringBuilder();
		res.append(getClass().getSimpleName()).append("[");
		res.append("account=").append(account);
		res.append(",accountType=").append(accountType);
		res.append(",reference=").append(reference);
		res.append(",forexType=").append(forexType);
		// The amount prints through Amount.toString, so 1000 in EUR shows as "EUR 10.00".
		res.append(",baseAmount=").append(baseAmount);
		res.append(",targetCurrency=").append(targetCurrency);
		res.append("]");
		return res.toString();
	}
}
