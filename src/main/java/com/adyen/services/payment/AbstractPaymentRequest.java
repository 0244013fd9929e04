/*
 * Common state for payment request types: merchant account and reference, amount, shopper details,
 * recurring settings, a ForexQuote and a free-form string map. Subclasses add the payment method,
 * such as a card. Several getters implement AcquirerAccountSelectorData, so the amount, shopper
 * IP, shopper interaction, quote and additional data are also reachable through that interface.
 */
package com.adyen.services.payment;

import com.adyen.services.common.Amount;
import com.adyen.services.common.Name;

import java.util.Map;

import org.adyen.mvesoap.annotations.HideInWSDL;

public abstract class AbstractPaymentRequest implements AcquirerAccountSelectorData
{
	private String merchantAccount;
    private Amount amount;
    private ForexQuote dccQuote;
    private String merchantReference;
    private String shopperIP;
    private String shopperInteraction;
    private String shopperEmail;
    private String shopperReference;
    private Recurring recurring;
    @HideInWSDL
    private Name shopperName;
    @HideInWSDL
	private String shopperLocale;
    /**
     * The map reference is stored and returned as given, so the caller and this request share one
     * instance.
     */
    private Map<String, String> additionalData;
    
	@Override
	public String getShopperIP()
	{
		return shopperIP;
	}
	
	public String getMerchantAccount()
	{
		return merchantAccount;
	}
	
	public void setMerchantAccount(String merchantAccount)
	{
		this.merchantAccount = merchantAccount;
	}
	
	@Override
	public Amount getAmount()
	{
		return amount;
	}
	
	public void setAmount(Amount amount)
	{
		this.amount = amount;
	}
	
	public String getMerchantReference()
	{
		return merchantReference;
	}
	
	public void setMerchantReference(String merchantReference)
	{
		this.merchantReference = merchantReference;
	}
		
	@Override
	public String getShopperInteraction()
	{
		return shopperInteraction;
	}
	

	public String getShopperEmail()
	{
		return shopperEmail;
	}
	
	public void setShopperEmail(String shopperEmail)
	{
		this.shopperEmail = shopperEmail;
	}
	
	public String getShopperReference()
	{
		return shopperReference;
	}
	
	public void setShopperReference(String shopperReference)
	{
		this.shopperReference = shopperReference;
	}
	
	public Recurring getRecurring()
	{
		return recurring;
	}
	
	public void setRecurring(Recurring recurring)
	{
		this.recurring = recurring;
	}

	@Override
	public ForexQuote getDccQuote()
	{
		return dccQuote;
	}

	@Override
	public Map<String, String> getAdditionalData()
	{
		return additionalData;
	}

	public void setAdditionalData(Map<String, String> additionalData)
	{
		this.additionalData = additionalData;
	}

	@Override
	public String toString()
	{
		// Prints identifying and shopper fields only; email, recurring, quote and additionalData
		// are left out. getSimpleName labels the text with the concrete subclass, e.g.
		// PaymentRequest[...], and subclass fields appear only where a subclass overrides this.
		return getClass().getSimpleName() + "[merchantAccount=" + merchantAccount + ",merchantReference=" + 
			merchantReference + ",shopperReference=" + shopperReference + ",amount=" + amount + 
			",shopperLocale=" + shopperLocale + ",shopperName=" + shopperName + ",shopperInteraction=" +
			shopperInteraction + ",shopperIP=" + shopperIP + "]";
	}
}
