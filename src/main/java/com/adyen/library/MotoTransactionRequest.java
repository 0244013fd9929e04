/*
 * Holds a keyed-in card payment: amount, card number, holder, expiry and CVC, plus a merchant
 * reference. Every field has a getter. recurringContract, shopperEmail and shopperReference have
 * no setter, so they read back as null.
 */
package com.adyen.library;

/**
 * A mail or telephone order payment: card details keyed in by the merchant.
 */
public class MotoTransactionRequest {

	/**
	 * The amount is a plain long with no currency check. amountCurrency is a separate, independent
	 * string.
	 */
	private long amountValue;
	private String amountCurrency;
	private String cardNumber;
	private String cardHolderName;
	/**
	 * The month and year are stored exactly as given, with no range or format check here.
	 */
	private int expiryMonth;
	private int expiryYear;
	private String cvc;
	private String recurringContract;
	private String merchantReference;
	private String shopperEmail;
	private String shopperReference;

	public long getAmountValue() {
		return amountValue;
	}

	public String getAmountCurrency() {
		return amountCurrency;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public int getExpiryMonth() {
		return expiryMonth;
	}

	public int getExpiryYear() {
		return expiryYear;
	}

	public String getCvc() {
		return cvc;
	}

	public String getRecurringContract() {
		return recurringContract;
	}

	public String getMerchantReference() {
		return merchantReference;
	}

	public void setMerchantReference(String merchantReference) {
		this.merchantReference = merchantReference;
	}

	public String getShopperEmail() {
		return shopperEmail;
	}

	public String getShopperReference() {
		return shopperReference;
	}

	public void setAmountValue(long amountValue) {
		this.amountValue = amountValue;
	}

	public void setAmountCurrency(String amountCurrency) {
		this.amountCurrency = amountCurrency;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public void setExpiryMonth(int expiryMonth) {
		this.expiryMonth = expiryMonth;
	}

	public void setExpiryYear(int expiryYear) {
		this.expiryYear = expiryYear;
	}

	public void setCvc(String cvc) {
		this.cvc = cvc;
	}
}
