package com.adyen.library;

import com.adyen.services.common.Amount;

import java.util.Date;

/**
 * A payment as stored by the library. States are kept as enum names: the tender state as a
 * TenderStates name and the processing state as a ProcessingState name.
 */
public class Payment {

	private String tenderReference;
	private Amount amount;
	private String deviceId;
	private String sessionId;
	private String paymentId;
	private String tenderState;
	private String processingState;
	private Date startTime;
	private String tenderType;
	private String tid;
	private String uniqueTerminalId;
	private String merchantAccount;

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

	/** @return the address of the terminal that took the payment */
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/** @return the merchant reference */
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/** @return the shopper reference */
	public String getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public String getTenderState() {
		return tenderState;
	}

	public void setTenderState(String tenderState) {
		this.tenderState = tenderState;
	}

	public String getProcessingState() {
		return processingState;
	}

	public void setProcessingState(String processingState) {
		this.processingState = processingState;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getTenderType() {
		return tenderType;
	}

	public void setTenderType(String tenderType) {
		this.tenderType = tenderType;
	}

	/** @return the PSP reference */
	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getUniqueTerminalId() {
		return uniqueTerminalId;
	}

	public void setUniqueTerminalId(String uniqueTerminalId) {
		this.uniqueTerminalId = uniqueTerminalId;
	}

	public String getMerchantAccount() {
		return merchantAccount;
	}

	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}
}
