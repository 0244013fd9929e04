/*
 * Response of a balance check: a pspReference, the current balance as an Amount, one of four
 * response codes and a string map.
 */
package com.adyen.services.payment;

import com.adyen.services.common.Amount;

import java.util.Map;

public class BalanceCheckResult
{
	public enum BalanceCheckResponseCode
	{
		OK,
		NO_BALANCE,
		NOT_CHECKED,
		NOT_ALLOWED
	};
	
	private String pspReference;
	private Amount currentBalance;
	private  BalanceCheckResponseCode responseCode;
    private Map<String, String> additionalData;
	

	@Override
	public String toString()
	{
		StringBuilder res = new StringBuilder();
		res.append("BalanceCheckResult[");
		res.append("pspReference=").append(pspReference);
		res.append(",currentBalance=").append(currentBalance);
		res.append(",responseCode=").append(responseCode);
		// The map prints through its own toString; a null map or code prints as "null".
		res.append(",additionalData=").append(additionalData);
		res.append("]");
		
		return res.toString();
	}
}
