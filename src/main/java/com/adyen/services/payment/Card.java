/*
 * Carries card details for a payment and builds a masked summary for display; neither
 * createSummary nor toString exposes the full number or the CVC.
 */
package com.adyen.services.payment;

import com.adyen.util.NameValuePair;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.Restriction;

@XStreamAlias("card")
public class Card implements PaymentDetailsSummary
{
	@XmlElement(nillable=false)
	@Restriction(minLength = 4, maxLength = 19)
	private String number;
	@Restriction(minLength = 1, maxLength = 20)
	private String cvc;
	@XmlElement(nillable=false)
	@Restriction(minLength = 2, maxLength = 2)
	private String expiryMonth;
	@XmlElement(nillable=false)
	@Restriction(minLength = 4, maxLength = 4)
	private String expiryYear;
	@XmlElement(nillable=false)
	@Restriction(minLength = 1, maxLength = 50)
	private String holderName;
	
	public Card()
	{
	}

	public Card(String number, String cvc, String expiryMonth, String expiryYear, String holderName)
	{
		this.number = number;
		this.cvc = cvc; 
		this.expiryMonth = expiryMonth;
		this.expiryYear = expiryYear;
		this.holderName = holderName;
	}
	
	public String getNumber()
	{
		return number;
	}

	public String getCvc()
	{
		return cvc;
	}
	
	public String getHolderName()
	{
		return holderName;
	}

	public String getExpiryMonth()
	{
		return expiryMonth;
	}

	public String getExpiryYear()
	{
		return expiryYear;
	}
	
	@Override
	public List<NameValuePair> createSummary()
	{
		List<NameValuePair> res = new ArrayList<NameValuePair>();
		
		// A null number, or one of four or fewer characters, gets no number entry at all.
		if (number != null && number.length() > 4)
		{
			StringBuilder creditCardMask = new StringBuilder(number.length() - 1);
			// Writes one X per hidden digit with a space after each group of four, so a 14-digit
			// number ending 5678 shows as "XXXX XXXX XX 5678".
			for (int i = 0 ; i < number.length() - 4 ; i++)
			{
				creditCardMask.append('X');
				if (i % 4 == 3)
					creditCardMask.append(' ');
			}
			res.add(new NameValuePair("card.card_number",creditCardMask.toString() + " " + lastFourDigits()));
		}
		
		// String concatenation turns a null month or year into the text "null".
		res.add(new NameValuePair("card.expiry_date", expiryMonth + "/" + expiryYear));
		res.add(new NameValuePair("card.card_holder_name", holderName));
		
		return res;
	}
	
	private String lastFourDigits()
	{
		// Uses the same length guard as createSummary, so it returns null exactly when no number
		// entry is built.
		return (number != null && number.length() > 4) ? number.substring(number.length() - 4, number.length()) : null;
	}

	public String toString()
	{
		// Fixed text keeps every card field out of any string built from a Card.
		return "Card details can not be printed due to regulations";
	}
}
