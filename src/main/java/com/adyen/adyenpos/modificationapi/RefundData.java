/*
 * A mutable holder for one refund: the amount in minor units with its currency, the references
 * that tie it to the original payment and terminal, a reason and a technical-reversal flag. It
 * also carries a row id and a status for the stored row it lives in between creation and
 * submission. Nothing is validated; every field is whatever its setter last received.
 */
package com.adyen.adyenpos.modificationapi;

import com.adyen.services.common.Amount;

/**
 * A refund to send to the provider, and the row it is queued as until it is submitted.
 */
public class RefundData {

	/**
	 * There are exactly two states; a new object has a null status until one is set.
	 */
	public enum Status {
		PENDING,
		SUBMITTED
	}

	/**
	 * Stays 0 until a row id is assigned.
	 */
	private long id;
	private Long amount;
	private String currency;
	private Status status;
	private String terminalId;
	private String tenderReference;
	private String pspReference;
	private String originalReference;
	private String paymentReference;
	private String terminalReference;
	private String orderReference;
	private String reason;
	private boolean technicalReversal;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/** @return the amount in minor units, null when not set */
	public Long getAmount() {
		return amount;
	}

	public void setAmount(Long amount) {
		this.amount = amount;
	}

	/** Takes value and currency of the amount. */
	public void setAmount(Amount amount) {
		// If the Amount reference is null, both value and currency are cleared, so a currency from
		// an earlier amount never lingers beside a null value.
		this.amount = amount != null ? amount.getValue() : null;
		this.currency = amount != null ? amount.getCurrency() : null;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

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

	public String getPspReference() {
		return pspReference;
	}

	public void setPspReference(String pspReference) {
		this.pspReference = pspReference;
	}

	public String getOriginalReference() {
		return originalReference;
	}

	public void setOriginalReference(String originalReference) {
		this.originalReference = originalReference;
	}

	public String getPaymentReference() {
		return paymentReference;
	}

	public void setPaymentReference(String paymentReference) {
		this.paymentReference = paymentReference;
	}

	/**
	 * There is no getter, and toString leaves this field out.
	 */
	public void setTerminalReference(String terminalReference) {
		this.terminalReference = terminalReference;
	}

	public String getOrderReference() {
		return orderReference;
	}

	public void setOrderReference(String orderReference) {
		this.orderReference = orderReference;
	}

	/** @return the cancel or refund reason sent with the request */
	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * Defaults to false, and there is no getter in this class.
	 */
	public void setTechnicalReversal(boolean technicalReversal) {
		this.technicalReversal = technicalReversal;
	}

	@Override
	public String toString() {
		// Shows id, amount, currency, status, tender and psp references, terminal id and the
		// reversal flag; the original, payment, terminal and order references and the reason are
		// left out.
		return "RefundData [id=" + id + ", amount=" + amount + ", currency=" + currency + ", status=" + status
				+ ", tenderReference=" + tenderReference + ", pspReference=" + pspReference + ", terminalId=" + terminalId
				+ ", technicalReversal=" + technicalReversal + "]";
	}
}
