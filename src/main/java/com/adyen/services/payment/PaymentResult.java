/*
 * Outcome of an authorisation-style call, adding an auth code, a dcc amount, signature and
 * currency, and paRequest, issuerUrl and md values to the shared result fields.
 */
package com.adyen.services.payment;

import com.adyen.services.common.Amount;

public class PaymentResult extends AbstractServiceResult
{
	private String authCode;
	private Amount dccAmount;
	private String dccSignature;
	private String paRequest;
	private String issuerUrl;
	private String dccCurrency;
	private String md;
	
	public void setAuthCode(String authCode)
	{
		this.authCode = authCode;
	}
	public void setPaRequest(String paRequest)
	{
		this.paRequest = paRequest;
	}
	public void setIssuerUrl(String issuerUrl)
	{
		this.issuerUrl = issuerUrl;
	}
	public void setDccCurrency(String dccCurrency)
	{
		this.dccCurrency = dccCurrency;
	}
	public void setMd(String md)
	{
		this.md = md;
	}
	public void setDccSignature(String dccSignature)
	{
		this.dccSignature = dccSignature;
	}

	@Override
	public String toString()
	{
		// Uses a fixed label with parentheses instead of the base format; resultCode, dccCurrency
		// and md are not printed.
		return "PaymentResult" + "(refusalReason=" + getRefusalReason() + ",authCode=" + authCode + ",pspReference=" + getPspReference() + 
			",dccAmount=" + dccAmount + ",dccSignature=" + dccSignature + ",issuerUrl=" + issuerUrl + ",paRequest=" + paRequest + ")";
	}
}
