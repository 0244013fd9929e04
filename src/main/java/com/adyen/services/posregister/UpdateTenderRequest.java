/*
 * Carries a request to change an existing tender, which it identifies by merchant account,
 * terminal id and tender reference. It also holds a required modify state and process flag, plus
 * an optional amount, attendant action result, additional data, notes and card. It meets
 * MerchantTerminalInfo through the account and terminal getters. summarise prints a text report of
 * most fields, leaving out notes and card.
 */
package com.adyen.services.posregister;

import com.adyen.services.common.Amount;
import com.adyen.services.payment.Card;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.SoapVersion;

public class UpdateTenderRequest implements MerchantTerminalInfo {

    @XmlElement(required = true)
    private String merchantAccount;
    
    @XmlElement(required = true)
    private String terminalId;
    
    @XmlElement(required = true)
    private String tenderReference;
    
    private Amount amount; // optional
    
    @XmlElement(required = true)
    private ModifyStates modifyState;
    
    /**
     * A primitive boolean, so it reads false when never set even though the element is marked
     * required.
     */
    @XmlElement(required = true)
    private boolean process;

    private AttendantActionResultCodes attendantActionResultCode; // optional
    
    /**
     * Tagged addedInVersion=6, the only versioned field in this class.
     */
    @SoapVersion(addedInVersion=6) 
    private Map<String,String> additionalData; // optional
    
    private String notes; // optional
    
    private Card card; // optional

    
 		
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
    
    public String getTenderReference() {
        return tenderReference;
    }

    public void setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public ModifyStates getModifyState() {
        return modifyState;
    }

    public void setModifyState(ModifyStates modifyState) {
        this.modifyState = modifyState;
    }

    public boolean getProcess() {
        return process;
    }

    public void setProcess(boolean process) {
        this.process = process;
    }

    public AttendantActionResultCodes getAttendantActionResultCode() {
        return attendantActionResultCode;
    }

    public void setAttendantActionResultCode(AttendantActionResultCodes attendantActionResultCode) {
        this.attendantActionResultCode = attendantActionResultCode;
    }

    public Card getCard() {
        return card;
    }

    public String getNotes() {
        return notes;
    }

    public Map<String,String> getAdditionalData() {
    	return additionalData;
    }
	
    public void setAdditionalData(Map<String,String> _additionalData) {
    	additionalData = _additionalData;
    }


    /**
     * The account, terminal and tender reference always print, even when null. The amount prints
     * as currency then value only when set, so currency EUR and value 1000 give "EUR 1000".
     * Additional data prints one line per entry. The attendant result, modify state and process
     * flag close the report.
     */
    public String summarise() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nUpdateTenderRequest\n");
        sb.append("-------------------\n");
        sb.append("Merchant Account          : " + merchantAccount + "\n");
        sb.append("TerminalId                : " + terminalId + "\n");
        sb.append("Tender Reference          : " + tenderReference + "\n");
        if (amount != null)
        	sb.append("Amount                    : " + amount.getCurrency() + " " + amount.getValue() + "\n");
        
        // Each entry prints as key=<key>,<value>, so {tip -> 5} becomes "key=tip,5".
        if (additionalData != null)
			for (Map.Entry<String,String> me : additionalData.entrySet())
				sb.append("Additional Data           : key=" + me.getKey() + "," + me.getValue() + "\n");
        
        // Printed even when null, showing null.
        sb.append("AttendantActionResultCode : " + attendantActionResultCode + "\n");
        // modifyState is dereferenced through name(), so it must be set before summarise is
        // called, or a NullPointerException is thrown.
        sb.append("Modify State              : " + modifyState.name() + "\n");
        sb.append("Process                   : " + process + "\n");
        return sb.toString();         
    }

}
