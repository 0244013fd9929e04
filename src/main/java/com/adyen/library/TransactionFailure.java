package com.adyen.library;

/**
 * Why a transaction failed: a TransactionFailureCodes code and the terminal's message.
 */
public class TransactionFailure {

	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
