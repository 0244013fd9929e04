/*
 * Carries what a signature screen shows: signature type, business name, amount, cardholder, card
 * number, legal texts, button labels and an images map. getLegalText prefers the plain legal text
 * and falls back to the long one. setType(String) parses a type name without regard to case and
 * logs names it does not recognise. getCardSchemeLogos reads a nested map out of the images map
 * under the card_scheme_logo key.
 */
package com.fenvevo.merchant.serverdriven.model;

import com.fenvevo.android.logging.Log;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public class SignatureData extends RefEntity implements Serializable {

	public static final String SIGNATURE_SCREEN_TYPE = "signature_screen_type";
	public static final String LOG_TAG = SignatureData.class.getSimpleName();

	public enum Type {
		SIGNATURE_CREDIT,
		SIGNATURE_ELV,
		SIGNATURE_ELV_LONG
	}

	private Type mType;
	private String mToBusiness;
	private String mAmount;
	private String mCardholderName;
	private String mCardSchemeLogo;
	private String mCardNumber;
	private String mLegalText;
	private String mShortLegalText;
	private String mLongLegalText;
	private String mPayButtonText;
	private String mCancelButtonText;
	private Map<String, Object> mImages;

	public String getShortLegalText() {
		return mShortLegalText;
	}

	public void setShortLegalText(String shortLegalText) {
		this.mShortLegalText = shortLegalText;
	}

	public String getLegalText() {
		// Falls back to the long text only when mLegalText is null, so an empty mLegalText is
		// still returned. The short legal text is kept separately and is never used here.
		return mLegalText != null ? mLegalText : mLongLegalText;
	}

	public void setLegalText(final String legalText) {
		this.mLegalText = legalText;
	}

	public void setLongLegalText(String longText) {
		mLongLegalText = longText;
	}

	public String getToBusiness() {
		return this.mToBusiness;
	}

	public void setToBusiness(final String toBusiness) {
		this.mToBusiness = toBusiness;
	}

	public String getAmount() {
		return this.mAmount;
	}

	public void setAmount(final String amount) {
		this.mAmount = amount;
	}

	public String getCardholderName() {
		return this.mCardholderName;
	}

	public void setCardholderName(final String cardholderName) {
		this.mCardholderName = cardholderName;
	}

	public String getCardSchemeLogo() {
		return this.mCardSchemeLogo;
	}

	public void setCardSchemeLogo(final String cardSchemeLogo) {
		this.mCardSchemeLogo = cardSchemeLogo;
	}

	public String getCardNumber() {
		return this.mCardNumber;
	}

	/**
	 * Returns the last n characters of the card number
	 * @param n - how many digits to get
	 * @return last n digits of card number
	 */
	public String getSubstringOfCardNumber(int n) {
		// Takes the last n characters: "123456789012" with n of 4 gives "9012". A negative n or an
		// n longer than the number throws StringIndexOutOfBoundsException, and a null number
		// throws NullPointerException.
		return mCardNumber.substring(mCardNumber.length() - n, mCardNumber.length());
	}

	public void setCardNumber(final String cardNumber) {
		this.mCardNumber = cardNumber;
	}

	public String getPayButtonText() {
		return mPayButtonText;
	}

	public void setPayButtonText(String payButtonText) {
		mPayButtonText = payButtonText;
	}

	public String getCancelButtonText() {
		return mCancelButtonText;
	}

	public void setCancelButtonText(String cancelButtonText) {
		mCancelButtonText = cancelButtonText;
	}

	public Type getType() {
		return mType;
	}

	public void setType(Type type) {
		this.mType = type;
	}

	public void setType(String typeAsString) {
		try {
			// Upper-casing with Locale.ROOT lets "signature_elv" map to SIGNATURE_ELV. An unknown
			// name is logged and leaves mType unchanged, while a null string throws
			// NullPointerException, which is not caught.
			mType = Type.valueOf(typeAsString.toUpperCase(Locale.ROOT));
		}
		catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Unknown signature data type: " + typeAsString);
		}
	}

	public void setImages(Map<String, Object> images) {
		mImages = images;
	}

	public Map<String, String> getCardSchemeLogos() {
		if (mImages != null && mImages.containsKey("card_scheme_logo")) {
			// The cast checks only that the value is a Map; its entries are not checked. A value
			// that is not a Map throws ClassCastException here, and a wrongly typed entry throws
			// ClassCastException only when it is read as a String.
			return (Map<String, String>) mImages.get("card_scheme_logo");
		}

		return null;
	}

	@Override
	public String toString() {
		return "SignatureData{" +
				"mType=" + mType +
				", mToBusiness='" + mToBusiness + '\'' +
				", mAmount='" + mAmount + '\'' +
				", mCardholderName='" + mCardholderName + '\'' +
				", mCardSchemeLogo='" + mCardSchemeLogo + '\'' +
				", mCardNumber='" + mCardNumber + '\'' +
				", mLegalText='" + mLegalText + '\'' +
				", mShortLegalText='" + mShortLegalText + '\'' +
				", mLongLegalText='" + mLongLegalText + '\'' +
				", mPayButtonText='" + mPayButtonText + '\'' +
				", mCancelButtonText='" + mCancelButtonText + '\'' +
				", mImages=" + mImages +
				'}';
	}
}
