/*
 * Request to register a terminal device for a merchant. It holds the app id, merchant id and
 * merchant account, plus the terminal's serial number, type, brand, and API, OS and hardware
 * versions, all as plain strings. getAppId and getMerchantAccount override interface methods.
 * Every other member is a plain accessor with no checks, so nulls and empty strings are stored as
 * given.
 */
package com.adyen.services.posregistration;

import com.adyen.services.interfaces.MerchantAccountRequestInterface;

public class RegisterDeviceRequest implements MerchantAccountRequestInterface, RegisterRequest {

    private String appId;
    /**
     * Kept separately from merchantAccount. It is the only field toString leaves out.
     */
    private String merchantId;
    private String merchantAccount;
    private String terminalSerialNumber;
    private String terminalType;
    private String terminalBrand;
    private String terminalApiVersion;
    private String terminalOsVersion;
    private String terminalHardwareVersion;

    /**
     * Overrides an interface method, so callers that only see the interface read appId through
     * here. A null value is passed through unchanged.
     */
    @Override
    public String getAppId() {
	return this.appId;
    }

    public void setAppId(final String appId) {
	this.appId = appId;
    }

    /**
     * Also an interface override. It exposes the merchant account to code that handles requests
     * through MerchantAccountRequestInterface.
     */
    @Override
    public String getMerchantAccount() {
	return this.merchantAccount;
    }

    public void setMerchantAccount(final String merchantAccount) {
	this.merchantAccount = merchantAccount;
    }

    public String getMerchantId() {
	return this.merchantId;
    }

    public void setMerchantId(final String merchantId) {
	this.merchantId = merchantId;
    }

    public String getTerminalSerialNumber() {
	return this.terminalSerialNumber;
    }

    public void setTerminalSerialNumber(final String terminalSerialNumber) {
	this.terminalSerialNumber = terminalSerialNumber;
    }

    public String getTerminalType() {
	return this.terminalType;
    }

    public void setTerminalType(final String terminalType) {
	this.terminalType = terminalType;
    }

    public String getTerminalApiVersion() {
	return this.terminalApiVersion;
    }

    public void setTerminalApiVersion(final String terminalApiVersion) {
	this.terminalApiVersion = terminalApiVersion;
    }

    public String getTerminalOsVersion() {
	return this.terminalOsVersion;
    }

    public void setTerminalOsVersion(final String terminalOsVersion) {
	this.terminalOsVersion = terminalOsVersion;
    }

    public String getTerminalHardwareVersion() {
	return this.terminalHardwareVersion;
    }

    public void setTerminalHardwareVersion(final String terminalHardwareVersion) {
	this.terminalHardwareVersion = terminalHardwareVersion;
    }

	/**
	 * @return the terminalBrand
	 */
	public String getTerminalBrand() {
		return terminalBrand;
	}

	/**
	 * @param terminalBrand the terminalBrand to set
	 */
	public void setTerminalBrand(final String terminalBrand) {
		this.terminalBrand = terminalBrand;
	}

	@Override
    public String toString() {
        // Lists every field except merchantId, in declaration order apart from terminalBrand,
        // which is printed after terminalType. Null fields print as "null".
        return "RegisterDeviceRequest [appId=" + appId + ", merchantAccount=" + merchantAccount + ", terminalSerialNumber=" + terminalSerialNumber + ", terminalType=" + terminalType
                + ", terminalBrand=" + terminalBrand + ", terminalApiVersion=" + terminalApiVersion + ", terminalOsVersion=" + terminalOsVersion + ", terminalHardwareVersion="
                + terminalHardwareVersion + "]";
    }
}
