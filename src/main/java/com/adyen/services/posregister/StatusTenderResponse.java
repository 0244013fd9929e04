/*
 * Holds the status of a tender as a mutable bean: a state, the seconds to wait before the next
 * status poll, optional merchant and cardholder receipts, an authorisation code, a refusal reason,
 * two references, extra key/value data and a result code. Callers fill it through the setters and
 * read it through the getters. summarise turns every field into one column-aligned text report, so
 * a new field stays out of that report until a line is added there.
 */
package com.adyen.services.posregister;

import java.util.Map;

import org.adyen.mvesoap.annotations.SoapVersion;

public class StatusTenderResponse {

    private TenderStates state;
    /**
     * A primitive long, so it reads 0 when never set rather than null.
     */
    private long nextPollSeconds;
    private Receipt merchantReceipt;
    private Receipt cardholderReceipt;
    private String authorisationCode;
    
    /**
     * refusalReason is tagged addedInVersion=2, and additionalData and resultCode
     * addedInVersion=3; the untagged fields carry no version number.
     */
    @SoapVersion(addedInVersion=2) 
    private String refusalReason;
    
    private String tenderReference;
    private String requestReference;
    
    @SoapVersion(addedInVersion=3) 
    private Map<String,String> additionalData;
    
    @SoapVersion(addedInVersion=3) 
    private PosResultCode resultCode;
    
    
    public TenderStates getState() {
        return state;
    }
    public void setState(TenderStates state) {
        this.state = state;
    }
    public Receipt getMerchantReceipt() {
        return merchantReceipt;
    }
    public void setMerchantReceipt(Receipt receipt) {
        this.merchantReceipt = receipt;
    }
    public Receipt getCardholderReceipt() {
        return cardholderReceipt;
    }
    public void setCardholderReceipt(Receipt cardholderReceipt) {
        this.cardholderReceipt = cardholderReceipt;
    }
    public long getNextPollSeconds() {
        return nextPollSeconds;
    }
    public void setNextPollSeconds(long nextPollSeconds) {
        this.nextPollSeconds = nextPollSeconds;
    }
    public String getAuthorisationCode() {
        return authorisationCode;
    }
    public void setAuthorisationCode(String authorisationCode) {
        this.authorisationCode = authorisationCode;
    }
    public String getTenderReference() {
        return tenderReference;
    }
    public void setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
    }
    public String getRequestReference() {
        return requestReference;
    }
    public void setRequestReference(String requestReference) {
        this.requestReference = requestReference;
    }

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    public PosResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(PosResultCode resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Always writes the heading, both references and the state, then adds each optional line only
     * when its field is non-null, and always ends with the poll interval; unset references or
     * state print as the text null rather than being skipped.
     */
    public String summarise() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nStatusTenderResponse\n");
        sb.append("--------------------\n");
        sb.append("Tender Reference               : " + tenderReference + "\n");
        sb.append("Request Reference              : " + requestReference + "\n");
        sb.append("State                          : " + state + "\n");
        
        if (authorisationCode != null)
            sb.append("Authorisation Code             : " + authorisationCode + "\n");
        
        // Receipts are rendered by their own describe method; only the merchant receipt gets a
        // blank line before it, separating it from the header block.
        if (merchantReceipt != null)
            sb.append("\nMerchant Receipt: " + merchantReceipt.describe() + "\n");
        
        if (cardholderReceipt != null)
            sb.append("Cardholder Receipt: " + cardholderReceipt.describe() + "\n");
        
        // Entries print in the map's iteration order, each indented to the value column, so {"a"
        // -> "1"} adds a line ending in a=1; an empty non-null map still prints the heading with
        // nothing below it.
        if (additionalData != null) {
            sb.append("Additional data                :\n");
            for (Map.Entry<String,String> me : additionalData.entrySet())
                sb.append("                                 " + me.getKey() + "=" + me.getValue() + "\n");
        }
        
        if (refusalReason != null)
        	sb.append("Refusal reason                 : " + refusalReason + "\n");
        
        // Printed through name(), so the constant's declared name appears.
        if (resultCode != null)
            sb.append("Result code                    : " + resultCode.name() + "\n");
        
        // Printed even when no poll was set, showing 0.
        sb.append("Next Tender Status Poll Seconds: " + nextPollSeconds + "\n");
        return sb.toString();
    }
	public String getRefusalReason() {
		return refusalReason;
	}
	public void setRefusalReason(String refusalReason) {
		this.refusalReason = refusalReason;
	}
	
    
}
