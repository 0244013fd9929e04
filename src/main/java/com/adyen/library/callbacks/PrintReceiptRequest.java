/*
 * Gathers what is needed to print a payment receipt: the cardholder and merchant receipts, two
 * merchant name lines, an additional-data map and a StatusTenderResponse. Most getters read a
 * single key from the status tender response's additional-data map, so setStatusTenderResponse
 * must be called before them. buildQueryString joins those values into "&key=value" pairs.
 * describe, used by toString, prints the receipts and merchant names and then the query string, so
 * logging a request also rebuilds that string.
 */
package com.adyen.library.callbacks;

import android.util.Log;

import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.StatusTenderResponse;
import com.adyen.library.util.CardSchemeToType;
import com.adyen.services.posregister.Receipt;
import com.adyen.util.Text;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Request carrying the cardholder and merchant receipts for printing.
 *
 */
public class PrintReceiptRequest extends GenericCallbackRequest {

    /**
     * Android log tag, used when URL encoding fails in buildQueryString.
     */
    private static final String TAG = "acmepay-lib-"+ PrintReceiptRequest.class.getSimpleName();

    private Receipt cardholderReceipt;
    private Receipt merchantReceipt;
    private Map<String,String> additionalData;
    private String merchantName1;
    private String merchantName2;
    /**
     * Source of nearly every transaction detail exposed below; it stays null until
     * setStatusTenderResponse is called.
     */
    private StatusTenderResponse statusTenderResponse;

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    public void setCardholderReceipt(Receipt cardholderReceipt) {
        this.cardholderReceipt = cardholderReceipt;
    }

    public void setMerchantReceipt(Receipt merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    public String getMerchantName1() {
        return merchantName1;
    }

    public void setMerchantName1(String merchantName1) {
        this.merchantName1 = merchantName1;
    }

    public String getMerchantName2() {
        return merchantName2;
    }

    public void setMerchantName2(String merchantName2) {
        this.merchantName2 = merchantName2;
    }

    /**
     * Requires statusTenderResponse to be set. Returns the "txdate" entry when both the map and
     * the entry exist; otherwise it falls back to the current epoch time in milliseconds as a
     * string of digits, so the result is never null, but its format depends on which branch ran.
     */
    public String getTxDate() {
        if ((statusTenderResponse.getAdditionalData() != null) && (statusTenderResponse.getAdditionalData().get("txdate") != null)) {
            return statusTenderResponse.getAdditionalData().get("txdate");
        } else {
            return Long.toString(System.currentTimeMillis());
        }
    }

    /**
     * Same fallback as getTxDate, but for "txtime". When both keys are missing, the two methods
     * read the clock separately, so their values can differ.
     */
    public String getTxTime() {
        if ((statusTenderResponse.getAdditionalData() != null) && (statusTenderResponse.getAdditionalData().get("txtime") != null)) {
            return statusTenderResponse.getAdditionalData().get("txtime");
        } else {
            return Long.toString(System.currentTimeMillis());
        }
    }

    /**
     * A missing key gives null. A value stored under the key that is not a String throws
     * ClassCastException on return.
     */
    public String getApplicationPreferredName() {
        return statusTenderResponse.getAdditionalData().get("applicationPreferredName");
    }

    /**
     * These single-key getters require the status tender response to carry a non-null
     * additional-data map. A missing key simply yields null.
     */
    public String getAid() {
        return statusTenderResponse.getAdditionalData().get("AID");
    }

    public String getMid() {
        return statusTenderResponse.getAdditionalData().get("mid");
    }

    public String getTid() {
        return statusTenderResponse.getAdditionalData().get("tid");
    }

    public String getPosEntryMode(){
        return statusTenderResponse.getAdditionalData().get("posEntryMode");
    }

    /**
     * Starts from the type that CardSchemeToType gives for the raw "cardType" entry (returned by
     * getCardScheme). So the names are swapped: cardScheme in the query string holds the raw
     * entry, and cardType holds the mapped type.
     */
    public String getCardType() {
        String type = CardSchemeToType.getTypeForScheme(getCardScheme());
        // Cards with this BIN get their own type instead of the scheme's
        if ("510008".equals(getCardBin())) { type = "HouseCard"; }
        return type;
    }

    public String getCardScheme() {
        return statusTenderResponse.getAdditionalData().get("cardType");
    }

    /**
     * Read from the response itself rather than from its additional-data map; buildQueryString
     * adds it only when it is not empty.
     */
    public String getPspAuthCode() {
        return statusTenderResponse.getAuthorisationCode();
    }

    public String getCardSummary() {
        return statusTenderResponse.getAdditionalData().get("cardSummary");
    }

    public String getCardIssueNumber() {
        return statusTenderResponse.getAdditionalData().get("cardIssueNumber");
    }

    public String getStartMonth() {
        return statusTenderResponse.getAdditionalData().get("startMonth");
    }

    public String getStartYear() {
        return statusTenderResponse.getAdditionalData().get("startYear");
    }

    public String getExpiryMonth() {
        return statusTenderResponse.getAdditionalData().get("expiryMonth");
    }

    public String getExpiryYear() {
        return statusTenderResponse.getAdditionalData().get("expiryYear");
    }

    /**
     * The tender reference is the response's request reference, not an additional-data entry.
     */
    public String getTenderReference() {
        return statusTenderResponse.getRequestReference();
    }

    public String getTransactionType() {
        return statusTenderResponse.getAdditionalData().get("transactionType");
    }

    public String getMerchantReference() {
        return statusTenderResponse.getAdditionalData().get("merchantReference");
    }

    public String getPosAuthAmountCurrency() {
        return statusTenderResponse.getAdditionalData().get("posAuthAmountCurrency");
    }

    public String getPosAuthAmountValue() {
        return statusTenderResponse.getAdditionalData().get("posAuthAmountValue");
    }

    public String getTransactionReferenceNumber() {
        return statusTenderResponse.getAdditionalData().get("transactionReferenceNumber");
    }

    public String getPosOriginalAmountValue() {
        return statusTenderResponse.getAdditionalData().get("posOriginalAmountValue");
    }

    public String getPosAdditionalAmountValue() {
        return statusTenderResponse.getAdditionalData().get("posAdditionalAmountValue");
    }

    public String getCardIssuerCountryId(){
        return statusTenderResponse.getAdditionalData().get("cardIssuerCountryId");
    }

    /**
     * getCardType compares this value against a fixed BIN, so a null here leaves the
     * scheme-derived type unchanged.
     */
    public String getCardBin() {
        return statusTenderResponse.getAdditionalData().get("cardBin");
    }

    public String getApplicationLabel(){
        return statusTenderResponse.getAdditionalData().get("applicationLabel");
    }

    public String getCardHolderName() {
        return statusTenderResponse.getAdditionalData().get("cardHolderName");
    }

    public String getCardHolderVerificationMethodResults() {
        return statusTenderResponse.getAdditionalData().get("cardHolderVerificationMethodResults");
    }

    /**
     * Must be called before any transaction-data getter. buildQueryString and describe tolerate it
     * being unset, but the other getters need it.
     */
    public void setStatusTenderResponse(StatusTenderResponse statusTenderResponse) {
        this.statusTenderResponse = statusTenderResponse;
    }

    /**
     * Builds a query-string-like text from the transaction data.
     * @return the query string, or an empty string if no status tender response is set.
     */
    public String buildQueryString() {
        // Without a status tender response the getters below cannot run, so an empty string is
        // returned instead; describe relies on this to log a request that has no response yet.
        if (statusTenderResponse == null) {
            return "";
        }
        StringBuilder qs = new StringBuilder();
            // Values here are appended without URL encoding, and a missing key appends the text
            // "null", because StringBuilder renders null references that way. Several keys differ
            // from their source names: the card issue number goes out as panseq, the transaction
            // reference number as pspReference, and the POS auth amount as amountCurrency and
            // amountValue. The leading "&" means the result always starts with a separator.
            qs.append("&txdate=").append(getTxDate())
                    .append("&txtime=").append(getTxTime())
                    .append("&applicationPreferredName=").append(getApplicationPreferredName())
                    .append("&aidCode=").append(getAid())
                    .append("&mid=").append(getMid())
                    .append("&tid=").append(getTid())
                    .append("&posEntryMode=").append(getPosEntryMode())
                    .append("&cardType=").append(getCardType())
                    .append("&cardScheme=").append(getCardScheme())
                    .append("&cardSummary=").append(getCardSummary())
                    .append("&panseq=").append(getCardIssueNumber())
                    .append("&startMonth=").append(getStartMonth())
                    .append("&startYear=").append(getStartYear())
                    .append("&expiryMonth=").append(getExpiryMonth())
                    .append("&expiryYear=").append(getExpiryYear())
                    .append("&tenderReference=").append(getTenderReference())
                    .append("&transactionType=").append(getTransactionType())
                    .append("&amountCurrency=").append(getPosAuthAmountCurrency())
                    .append("&amountValue=").append(getPosAuthAmountValue())
                    .append("&pspReference=").append(getTransactionReferenceNumber())
                    .append("&originalAmount=").append(getPosOriginalAmountValue())
                    .append("&originalAmountValue=").append(getPosOriginalAmountValue())
                    .append("&issuerCountry=").append(getCardIssuerCountryId())
                    .append("&cardBin=").append(getCardBin())
                    .append("&applicationLabel=").append(getApplicationLabel());

        // The auth code pair is left out entirely when Text.isEmpty reports it empty, so consumers
        // cannot expect it in every string.
        if(!Text.isEmpty(getPspAuthCode())) {
            qs.append("&pspAuthCode=").append(getPspAuthCode());
        }

        // The additional amount is always present: when it is empty it is sent as 0, giving
        // "&additionalAmountValue=0".
        if(!Text.isEmpty(getPosAdditionalAmountValue())) {
            qs.append("&additionalAmountValue=").append(getPosAdditionalAmountValue());
        } else {
            qs.append("&additionalAmountValue=").append(0);
        }

        // Only these four free-text values are URL-encoded as UTF-8, because spaces, ampersands or
        // equals signs in them would break the pair structure; for example, "A & B" becomes
        // "A+%26+B". Empty values are written as an empty string rather than "null".
        try {
            qs.append("&merchantReference=").append(Text.isEmpty(getMerchantReference())?"":URLEncoder.encode(getMerchantReference(), "UTF-8"))
                    .append("&cardHolderName=").append(Text.isEmpty(getCardHolderName())?"":URLEncoder.encode(getCardHolderName(), "UTF-8"))
                    .append("&merchantname1=").append(Text.isEmpty(getMerchantName1())?"":URLEncoder.encode(getMerchantName1(), "UTF-8"))
                    .append("&merchantname2=").append(Text.isEmpty(getMerchantName2())?"":URLEncoder.encode(getMerchantName2(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this path is not expected to
            // run. If it did, whatever the chain had already appended would stay in qs, and the
            // method would carry on.
            Log.e(TAG,"",e);
        }

        // Appended without encoding after the encoded fields, so it is always the last pair.
        qs.append("&cardHolderVerficiationMethodResults=").append(getCardHolderVerificationMethodResults());

        return qs.toString();
    }


    @Override
    public String toString() {
        return describe();
    }

    /**
     * Receipts are described only when set, while the merchant names print "null" when unset. The
     * additional-data line is built by buildQueryString, so it shows the status tender response's
     * fields.
     */
    public String describe(){
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nPrintReceiptRequest\n");
        if (cardholderReceipt != null){
            sb.append("cardholderReceipt        : ").append(cardholderReceipt.describe()).append("\n");
        }
        if (merchantReceipt != null){
            sb.append("merchantReceipt        : ").append(merchantReceipt.describe()).append("\n");
        }
        sb.append("merchantname1        : ").append(merchantName1).append("\n");
        sb.append("merchantname2        : ").append(merchantName2).append("\n");
        sb.append("additionalData       : ").append(buildQueryString()).append("]");
        sb.append("-----------------------------\n");
        return sb.toString();
    }

}
