/*
 * A plain holder for the three login values: user name, merchant code and password. None of them
 * is validated, and each reads null until its setter is called.
 */
package com.adyen.adyenpos.registrationapi;

/**
 * The merchant's login, handed to the app registration task.
 */
public class RegistrationData {

	private String userName;
	private String merchantCode;
	private String password;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
