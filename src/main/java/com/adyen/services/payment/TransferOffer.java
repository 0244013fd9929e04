/*
 * Service result describing a bank transfer: amount, a type code, country, bank and branch
 * details, account and check codes, iban and swift, and a shopper statement.
 */
package com.adyen.services.payment;

import com.adyen.services.common.Amount;

public class TransferOffer extends AbstractServiceResult
{
	private Amount amount;
	private short type;
    private String countryCode;
	private String bankName;
	private String shopperStatement;
	private String bankCode;
	private String branchCode;
    private String accountCode;
    private String checkCode;
    private String iban;
    private String swift;

	@Override
	public String toString()
	{
		StringBuilder res = new StringBuilder();
		res.append("TransferOffer[");
		res.append("pspReference=").append(getPspReference());
		res.append(",amount=").append(amount);
		res.append(",type=").append(type);
		// pspReference, amount, type and countryCode always appear, null or not; the short type
		// prints 0 when unset.
		res.append(",countryCode=" + countryCode);
	
		// Each remaining field is added only when non-null, in this fixed order rather than
		// declaration order, so an offer with only iban set ends with ",iban=...]".
		if (bankCode != null)
			res.append(",bankCode=" + bankCode);
	
		if (branchCode != null)
			res.append(",branchCode=" + branchCode);
		
		if (accountCode != null)
			res.append(",accountCode=" + accountCode);
		
		if (bankName != null)
			res.append(",bankName=" + bankName);
		
		if (shopperStatement != null)
			res.append(",shopperStatement=" + shopperStatement);
		
		if (checkCode != null)
			res.append(",checkCode=" + checkCode);
		
		if (iban != null)
			res.append(",iban=" + iban);
		
		if (swift != null)
			res.append(",swift=" + swift);
		
		res.append("]");
		
		return res.toString();
	}
}
