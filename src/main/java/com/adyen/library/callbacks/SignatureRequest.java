/*
 * Holds the data for a signature prompt: amounts and currency as strings, two merchant name lines,
 * card summary, holder name and BIN, plus a signature image byte array, all filled in through
 * setters. The MIME type is fixed at "image/jpeg" with no setter, so the image is labelled JPEG
 * whatever its bytes hold. describe, which toString returns, prints only the amounts, currency and
 * merchant names; card details and the image never reach the log text.
 */
package com.adyen.library.callbacks;

/**
 * Callback request for a cardholder signature, with the amount, currency and card details.
 *
 */
public class SignatureRequest extends GenericCallbackRequest {

    private String amount;

    /**
     * Stored apart from amount; describe prints both, each as "null" when unset.
     */
    public void setUpdatedAmount(String updatedAmount) {
        this.updatedAmount = updatedAmount;
    }

    private String updatedAmount;
    private String currency;
    private String merchantName1;
    private String merchantName2;
    private String cardSummary;
	private String cardHolderName;
	private String cardBin;
    /**
     * setSignatureImage stores the array reference as passed, and this class offers no getter for
     * it.
     */
    private byte[] signatureImage;

    public void setAmount(String amount) {

        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setMerchantName1(String merchantName1) {
        this.merchantName1 = merchantName1;
    }

    public void setMerchantName2(String merchantName2) {
        this.merchantName2 = merchantName2;
    }

    /**
     * Private, with a fixed initial value and no setter, so getMimeType always returns
     * "image/jpeg".
     */
    private String mimeType = "image/jpeg";

    public String getMimeType()
    {
        return this.mimeType;
    }

    public String getCardSummary()
    {
        return cardSummary;
    }

    public void setCardSummary(String cardSummary)
    {
        this.cardSummary = cardSummary;
    }

	public String getCardHolderName() {
		return cardHolderName;
	}
	
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getCardBin() {
		return cardBin;
	}
	
	public void setCardBin(String cardBin) {
		this.cardBin = cardBin;
	}

    public void setSignatureImage(byte[] signatureImage) {
        this.signatureImage = signatureImage;
    }

    @Override
    public String toString() {
        return describe();
    }

    public String describe(){
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nSignatureRequest\n");
        sb.append("-----------------------------\n");
        sb.append("amount        : ").append(amount).append("\n");
        sb.append("updatedAmount        : ").append(updatedAmount).append("\n");
        sb.append("currency        : ").append(currency).append("\n");
        sb.append("merchantname1        : ").append(merchantName1).append("\n");
        sb.append("merchantname2        : ").append(merchantName2).append("\n");
        return sb.toString();
    }

}
