/*
 * Mutable bean for a change to an earlier payment: the merchant account, the original payment's
 * reference, a new reference, the amount and a free-form additional data map. No field is checked,
 * so any of them may be null. toString joins the first four fields for logging and leaves the map
 * out.
 */
package com.adyen.services.payment;

import com.adyen.services.common.Amount;

import java.util.Map;

/**
 * Request to change an earlier payment (refund, cancel, capture).
 */
public class ModificationRequest
{
	private String merchantAccount;
	private String originalReference;
	private String reference;
	private Amount modificationAmount;
	private Map<String, String> additionalData;

	public String getMerchantAccount()
	{
		return merchantAccount;
	}

	public void setMerchantAccount(String merchantAccount)
	{
		this.merchantAccount = merchantAccount;
	}

	public String getOriginalReference()
	{
		return originalReference;
	}

	public void setOriginalReference(String originalReference)
	{
		this.originalReference = originalReference;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public Amount getModificationAmount()
	{
		return modificationAmount;
	}

	public void setModificationAmount(Amount modificationAmount)
	{
		this.modificationAmount = modificationAmount;
	}

	public Map<String, String> getAdditionalData()
	{
		return additionalData;
	}

	/**
	 * The caller's map is kept as given, so later changes the caller makes to it show through
	 * here.
	 */
	public void setAdditionalData(Map<String, String> additionalData)
	{
		this.additionalData = additionalData;
	}

	@Override
	public String toString()
	{
		// A null field prints as the text "null", for example
		// "merchantAccount=null,originalReference=X,...".
		return "merchantAccount=" + merchantAccount + ",originalReference=" + originalReference + ",reference=" + reference
				+ ",modificationAmount=" + modificationAmount;
	}
}
