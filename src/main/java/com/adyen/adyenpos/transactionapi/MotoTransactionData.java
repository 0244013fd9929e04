/*
 * Holds the data for one Moto transaction (card, amount, references, shopper contact, an optional
 * recurring contract and a map of extra key/value data) and builds it from a
 * MotoTransactionRequest. fromRequest creates a new instance and copies the request values in
 * through the setters. describe renders the object as a labelled multi-line text block, and
 * toString returns that same text.
 */
package com.adyen.adyenpos.transactionapi;

import com.adyen.library.MotoTransactionRequest;
import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;
import com.adyen.services.payment.Card;
import com.adyen.services.payment.Recurring;
import com.adyen.util.Text;

import java.util.HashMap;
import java.util.Map;

/**
 * Context information for Moto transactions.
 * 
 *
 */
public class MotoTransactionData {
	
	private Card card;
	private String reference;
	private String shopperReference;
	private String shopperEmail;
	private Amount amount;
	private Recurring recurring;
	
	/**
	 * Null on a plain new instance; fromRequest replaces it with an empty HashMap, and describe
	 * skips the map while it is null.
	 */
	private Map<String, String> additionalData;
	
	private String merchantAccount;
	private String storeId;
	
	public Card getCard() {
		return card;
	}
	public void setCard(Card card) {
		this.card = card;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public String getShopperReference() {
		return shopperReference;
	}
	public void setShopperReference(String shopperReference) {
		this.shopperReference = shopperReference;
	}
	public String getShopperEmail() {
		return shopperEmail;
	}
	public void setShopperEmail(String shopperEmail) {
		this.shopperEmail = shopperEmail;
	}
	public Amount getAmount() {
		return amount;
	}
	public void setAmount(Amount amount) {
		this.amount = amount;
	}
	public Recurring getRecurring() {
		return recurring;
	}
	public void setRecurring(Recurring recurring) {
		this.recurring = recurring;
	}
	public Map<String, String> getAdditionalData() {
		return additionalData;
	}
	public void setAdditionalData(Map<String, String> additionalData) {
		this.additionalData = additionalData;
	}
	public String getMerchantAccount() {
		return merchantAccount;
	}
	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}
	public String getStoreId() {
		return storeId;
	}
	
	/**
	 * Builds amount from value and currency, and builds card from number, CVC, expiry and holder
	 * name. Expiry month and year become unpadded decimal strings, so month 3 becomes "3", not
	 * "03". merchantAccount and storeId are not copied and stay null.
	 */
	public static MotoTransactionData fromRequest(MotoTransactionRequest request) {
		MotoTransactionData data = new MotoTransactionData();

		data.setAmount(new Amount(request.getAmountValue(), request.getAmountCurrency()));
		data.setCard(new Card(request
				.getCardNumber(), request.getCvc(), Integer.toString(request
				.getExpiryMonth()), Integer.toString(request.getExpiryYear()), request
				.getCardHolderName()));
		
		// A Recurring is attached only when the request names a contract; otherwise recurring
		// stays null and describe omits its line.
		if (!Text.isEmpty(request.getRecurringContract())) {
			Recurring recurring = new Recurring();
			recurring.setContract(request.getRecurringContract());
			data.setRecurring(recurring);
		}
		data.setReference(request.getMerchantReference());
		data.setShopperEmail(request.getShopperEmail());
		data.setShopperReference(request.getShopperReference());
		
		// An empty mutable map, so callers can add entries straight away without a null check.
		data.setAdditionalData(new HashMap<String, String>());
		
		return data;
	}
	
	/**
	 * The card is never printed. Each additional-data value passes through Util.truncateForLog,
	 * while keys print in full. A null reference, shopper reference or email prints as the text
	 * "null".
	 */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("MotoTransaction Data\n");
		sb.append("----------------\n");
		
		sb.append("reference            : " + reference + "\n");
		
		sb.append("shopperReference             : " + shopperReference
				+ "\n");
		sb.append("shopperEmail                 : " + shopperEmail + "\n");
		if (amount != null)
			sb.append("amount                       : " + amount + "\n");
		if (recurring != null)
			sb.append("recurringContract            : " + recurring + "\n");
		if (additionalData != null) {
			for (Map.Entry<String, String> entry : additionalData.entrySet())
				sb.append("additional data              : " + entry.getKey()
						+ "=" + Util.truncateForLog(entry.getValue()) + "\n");
		}
		sb.append("\n");
		return sb.toString();
	}
	
	public String toString() {
		return describe();
	}
}
