package com.adyen.services.payment;

/**
 * Answer to a modification request: the provider's reference and its response text.
 */
public class ModificationResult
{
	private String pspReference;
	private String response;

	public String getPspReference()
	{
		return pspReference;
	}

	public void setPspReference(String pspReference)
	{
		this.pspReference = pspReference;
	}

	public String getResponse()
	{
		return response;
	}

	public void setResponse(String response)
	{
		this.response = response;
	}
}
