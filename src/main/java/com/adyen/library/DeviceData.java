/*
 * Collects the fields a terminal reported when it was identified. Several getters expose fields
 * under other names: the model is the terminal type, the device id is the MAC address, and the
 * device name is the configured name. Serial, OS, hardware, display, currencies, batches and
 * merchant accounts have setters only and are seen through toString. The two brand-model counts
 * have getters but are left out of toString.
 */
package com.adyen.library;

import java.util.List;

/**
 * What a terminal reported about itself when it was identified. The terminal reports its
 * standing-by upgrade version in the firmware version field.
 */
public class DeviceData {

	private String terminalId;
	private String terminalApiVersion;
	private String terminalType;
	private String terminalBrand;
	private String terminalConfiguredName;
	private String terminalMacAddress;
	private String terminalSerialNumber;
	private String terminalFirmwareVersion;
	private String terminalOsVersion;
	private String terminalHardwareVersion;
	private int displayHeight;
	private int displayWidth;
	/**
	 * Both list fields keep the caller's list itself rather than a copy, so later changes to that
	 * list show here.
	 */
	private List<String> supportedCurrencies;
	private int unconfirmedBatches;
	private List<String> deviceAllowedMerchantAccounts;
	private int brandModelCount;
	private int brandModelVersionCount;

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getApiVersion() {
		return terminalApiVersion;
	}

	public void setTerminalApiVersion(String terminalApiVersion) {
		this.terminalApiVersion = terminalApiVersion;
	}

	/**
	 * The model is read from terminalType, which is written through setTerminalType.
	 */
	public String getModel() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public String getBrand() {
		return terminalBrand;
	}

	public void setTerminalBrand(String terminalBrand) {
		this.terminalBrand = terminalBrand;
	}

	public String getDeviceName() {
		return terminalConfiguredName;
	}

	public void setTerminalConfiguredName(String terminalConfiguredName) {
		this.terminalConfiguredName = terminalConfiguredName;
	}

	/**
	 * The device id is the terminal's MAC address as set through setTerminalMacAddress, not
	 * terminalId.
	 */
	public String getDeviceId() {
		return terminalMacAddress;
	}

	public void setTerminalMacAddress(String terminalMacAddress) {
		this.terminalMacAddress = terminalMacAddress;
	}

	public void setTerminalSerialNumber(String terminalSerialNumber) {
		this.terminalSerialNumber = terminalSerialNumber;
	}

	/**
	 * This is the only getter for terminalFirmwareVersion, and toString labels it standingBy too.
	 */
	public String getStandingByVersion() {
		return terminalFirmwareVersion;
	}

	public void setTerminalFirmwareVersion(String terminalFirmwareVersion) {
		this.terminalFirmwareVersion = terminalFirmwareVersion;
	}

	public void setTerminalOsVersion(String terminalOsVersion) {
		this.terminalOsVersion = terminalOsVersion;
	}

	public void setTerminalHardwareVersion(String terminalHardwareVersion) {
		this.terminalHardwareVersion = terminalHardwareVersion;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public void setSupportedCurrencies(List<String> supportedCurrencies) {
		this.supportedCurrencies = supportedCurrencies;
	}

	public void setUnconfirmedBatches(int unconfirmedBatches) {
		this.unconfirmedBatches = unconfirmedBatches;
	}

	public void setDeviceAllowedMerchantAccounts(List<String> deviceAllowedMerchantAccounts) {
		this.deviceAllowedMerchantAccounts = deviceAllowedMerchantAccounts;
	}

	public int getBrandModelCount() {
		return brandModelCount;
	}

	public void setBrandModelCount(int brandModelCount) {
		this.brandModelCount = brandModelCount;
	}

	public int getBrandModelVersionCount() {
		return brandModelVersionCount;
	}

	public void setBrandModelVersionCount(int brandModelVersionCount) {
		this.brandModelVersionCount = brandModelVersionCount;
	}

	/**
	 * The display prints as width then height: a width of 480 and a height of 320 gives
	 * "display=480x320". brandModelCount and brandModelVersionCount are not printed.
	 */
	@Override
	public String toString() {
		return "DeviceData [terminalId=" + terminalId + ", apiVersion=" + terminalApiVersion + ", brand=" + terminalBrand
				+ ", type=" + terminalType + ", name=" + terminalConfiguredName + ", mac=" + terminalMacAddress
				+ ", serial=" + terminalSerialNumber + ", standingBy=" + terminalFirmwareVersion + ", os=" + terminalOsVersion
				+ ", hardware=" + terminalHardwareVersion + ", display=" + displayWidth + "x" + displayHeight
				+ ", currencies=" + supportedCurrencies + ", unconfirmedBatches=" + unconfirmedBatches
				+ ", merchantAccounts=" + deviceAllowedMerchantAccounts + "]";
	}
}
