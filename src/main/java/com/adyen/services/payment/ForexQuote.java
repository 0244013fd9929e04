/*
 * Data holder for a currency quote: reference and type, a base amount with interbank, sell and buy
 * Amounts, the account it belongs to, a validity end, a base-points figure and a source. Only
 * toString has behaviour.
 */
package com.adyen.services.payment;

import com.adyen.services.common.Amount;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

public class ForexQuote
{
	private String reference;
	private String type;

	private Amount baseAmount;
	
	private Amount interbank;
	private Amount sell;
	private Amount buy;
	
	private String account;
	private String accountType;
	
	@XmlElement(nillable=false)
	private Date validTill;
	
	/**
	 * A primitive, so it reads 0 when unset rather than null.
	 */
	@XmlElement(nillable=false)
	private int basePoints;
	
	private String source;
	
	@Override
	public String toString()
	{
		StringBuilder res = new StringBuilder();
		res.append(getClass().getSimpleName()).append("[");
		res.append("account=").append(account);
		res.append(",accountType=").append(accountType);
		res.append(",reference=").append(reference);
		res.append(",type=").append(type);
		res.append(",baseAmount=").append(baseAmount);
		res.append(",basePoints=").append(basePoints);
		res.append(",interbank=").append(interbank);
		res.append(",sell=").append(sell);
		res.append(",buy=").append(buy);
		// Date prints through Date.toString, in the JVM's default time zone.
		res.append(",validTill=").append(validTill);
		res.append(",source=").append(source);
		res.append("]");
		return res.toString();
	}
}
