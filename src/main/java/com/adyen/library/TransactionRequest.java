/*
 * Carries a payment request from the POS. Amount, merchant reference, tender options and
 * transaction type can be set. Locale, position, gratuity, shopper, recurring, account and store
 * fields have getters only.
 */
package com.adyen.library;

import com.adyen.library.util.TenderOptions;
import com.adyen.services.posregister.CreateTenderRequest;

import java.util.List;

/**
 * What the POS asks the terminal to charge. Fields without a setter keep their default.
 */
public class TransactionRequest {

	private long amountValue;
	private String amountCurrency;
	private String merchantReference;
	/**
	 * The caller's list is kept as is, not copied, so changes made to it after setting reach this
	 * request.
	 */
	private List<TenderOptions> tenderOptions;
	private String shopperLocale;
	/**
	 * With no setters, latitude and longitude read back as 0.0, gratuityValue as 0, and the string
	 * fields below as null.
	 */
	private double latitude;
	private double longitude;
	private long gratuityValue;
	private String gratuityCurrency;
	/**
	 * Defaults to GOODS_SERVICES, so a request that never calls setTransactionType still has a
	 * type. Passing null to the setter stores null.
	 */
	private CreateTenderRequest.TransactionTypes transactionType = CreateTenderRequest.TransactionTypes.GOODS_SERVICES;
	private String shopperEmail;
	private String shopperReference;
	private String recurringContract;
	private String merchantAccount;
	private String storeId;

	public long getAmountValue() {
		return amountValue;
	}

	public void setAmountValue(long amountValue) {
		this.amountValue = amountValue;
	}

	public String getAmountCurrency() {
		return amountCurrency;
	}

	public void setAmountCurrency(String amountCurrency) {
		this.amountCurrency = amountCurrency;
	}

	public String getMerchantReference() {
		return merchantReference;
	}

	public void setMerchantReference(String merchantReference) {
		this.merchantReference = merchantReference;
	}

	public List<TenderOptions> getTenderOptions() {
		return tenderOptions;
	}

	public void setTenderOptions(List<TenderOptions> tenderOptions) {
		this.tenderOptions = tenderOptions;
	}

	public String getShopperLocale() {
		return shopperLocale;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public long getGratuityValue() {
		return gratuityValue;
	}

	public String getGratuityCurrency() {
		return gratuityCurrency;
	}

	public CreateTenderRequest.TransactionTypes getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(CreateTenderRequest.TransactionTypes transactionType) {
		this.transactionType = transactionType;
	}

	public String getShopperEmail() {
		return shopperEmail;
	}

	public String getShopperReference() {
		return shopperReference;
	}

	public String getRecurringContract() {
		return recurringContract;
	}

	public String getMerchantAccount() {
		return merchantAccount;
	}

	public String getStoreId() {
		return storeId;
	}
}
