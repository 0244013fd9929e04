/*
 * Service result that adds an Amount and a status string to the shared result fields.
 */
package com.adyen.services.payment;

import com.adyen.services.common.Amount;

public class PhonePayment extends AbstractServiceResult
{
	private Amount amount;
	private String status;

	@Override
	public String toString()
	{
		StringBuilder res = new StringBuilder();
		// Labels its text PhonePaymentOffer rather than using the class name, and omits
		// refusalReason.
		res.append("PhonePaymentOffer[");
		res.append("pspReference=").append(getPspReference());
		res.append(",amount=").append(amount);
		res.append(",status=").append(status);
		res.append(",resultCode=").append(getResultCode());
		res.append("]");
		
		return res.toString();
	}
}
