/*
 * Status request made of the shared request fields plus a transactionId.
 */
package com.adyen.services.payment;

import com.adyen.framework.acm.Request;

public class StatusIdealRequest extends AbstractPaymentRequest implements Request
{
	private String transactionId;

	@Override
	public String toString()
	{
		// Prints only some inherited fields, read through getters because they are private to the
		// base class.
		return getClass().getSimpleName() + "[merchantAccount=" + getMerchantAccount() + ",merchantReference=" + 
				getMerchantReference() + ",shopperReference=" + getShopperReference() + ",amount=" + 
				getAmount() + ",transactionId=" + transactionId + "]";
	}
}
