/*
 * Carries one synchronise call from a terminal: the merchant account and terminal id that the
 * MerchantTerminalInfo getters return, a primary and a secondary byte payload, and a token,
 * sequence number and total count. It is a plain bean, and the setters store the payload arrays by
 * reference and the getters hand back those same arrays, so a caller changing an array afterwards
 * changes the request.
 */
package com.adyen.services.posregister;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.SoapVersion;

public class SynchroniseRequest implements MerchantTerminalInfo {
    
    /**
     * required=true makes JAXB mark this element as mandatory in the schema it maps the class to.
     */
    @XmlElement(required=true)
    private String merchantAccount;
    
    @XmlElement(required=true)
    private String terminalId;

    private byte[] payload;
    
    /**
     * secondaryPayload is tagged addedInVersion=4, and the token, sequence number and total count
     * addedInVersion=9.
     */
    @SoapVersion(addedInVersion=4) 
    private byte[] secondaryPayload;

    @SoapVersion(addedInVersion=9) 
    private String syncToken;

    /**
     * sequenceNumber and totalCount are primitive ints, so a request built without them reads 0
     * for both.
     */
    @SoapVersion(addedInVersion=9) 
    private int sequenceNumber;
    
    @SoapVersion(addedInVersion=9) 
    private int totalCount;

    @Override
    public String getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    @Override
    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getSecondaryPayload() {
        return secondaryPayload;
    }

    public void setSecondaryPayload(byte[] secondaryPayload) {
        this.secondaryPayload = secondaryPayload;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
    
}
