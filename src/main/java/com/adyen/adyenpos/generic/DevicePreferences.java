/*
 * Keeps what the library knows about the connected terminal in one private SharedPreferences file,
 * and every named accessor goes through the typed getString, getInt and getBoolean helpers and
 * their put counterparts. Each write is committed synchronously, so a value is persisted before
 * its setter returns. getDeviceData gathers the stored identify fields into a fresh DeviceData.
 * getSyncCredentials joins the terminal id kept here with the app name and merchant code held by
 * the separate Preferences class. The install-order and failure-counter values carry update
 * progress from one call to the next.
 */
package com.adyen.adyenpos.generic;

import android.content.Context;
import android.content.SharedPreferences;

import com.adyen.library.DeviceData;
import com.adyen.library.real.BtConnection;
import com.adyen.services.posregistersync.SyncCredentials;

/**
 * Wraps the shared preferences file "adyendeviceprefs": what the library knows about the current
 * terminal, the default device and the progress of a silent config update. A missing key reads as
 * "", 0 or false.
 */
public class DevicePreferences {

    /**
     * Each key constant's value is the actual string stored in the file, so changing one orphans
     * whatever was saved under the old string.
     */
    private static final String DEFAULT_DEVICE = "DEFAULT_DEVICE";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String TERMINAL_ID = "TERMINAL_ID";
    private static final String SOAP_VERSION = "SOAP_VERSION";
    private static final String USE_JSON = "USE_JSON";
    private static final String TERMINAL_API_VERSION = "TERMINAL_API_VERSION";
    private static final String TERMINAL_MAC_ADDRESS = "TERMINAL_MAC_ADDRESS";
    private static final String TERMINAL_CONFIGURED_NAME = "TERMINAL_CONFIGURED_NAME";
    private static final String TERMINAL_BRAND = "TERMINAL_BRAND";
    private static final String TERMINAL_TYPE = "TERMINAL_TYPE";
    private static final String TERMINAL_SERIAL_NUMBER = "TERMINAL_SERIAL_NUMBER";
    private static final String TERMINAL_FIRMWARE_VERSION = "TERMINAL_FIRMWARE_VERSION";
    private static final String TERMINAL_HARDWARE_VERSION = "TERMINAL_HARDWARE_VERSION";
    private static final String TERMINAL_OS_VERSION = "TERMINAL_OS_VERSION";
    private static final String DISPLAY_HEIGHT = "DISPLAY_HEIGHT";
    private static final String DISPLAY_WIDTH = "DISPLAY_WIDTH";
    private static final String DISPLAY_OFFSET_X = "DISPLAY_OFFSET_X";
    private static final String DISPLAY_OFFSET_Y = "DISPLAY_OFFSET_Y";
    private static final String UNCONFIRMED_BATCHES = "UNCONFIRMED_BATCHES";
    private static final String LAST_SUCCESSFULL_INSTALL_ORDER = "LAST_SUCCESSFULL_INSTALL_ORDER";
    private static final String FAILURE_COUNTER = "FAILURE_COUNTER";
    private static final String BRAND_MODEL_COUNT = "BRAND_MODEL_COUNT";
    private static final String BRAND_MODEL_VERSION_COUNT = "BRAND_MODEL_VERSION_COUNT";

    /**
     * Kept so that getConfiguredName and getSyncCredentials can open a Preferences instance on
     * demand.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public DevicePreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE restricts the file to this app; every instance created from any context
        // reads and writes the same file.
        prefs = context.getSharedPreferences("adyendeviceprefs", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives "", so a caller cannot tell a value that was never set from one stored
     * as empty.
     */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // commit() writes to disk before returning, unlike apply(), so a read right after this
        // call sees the new value; its boolean result is not checked.
        prefs.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * A missing key gives 0, so counters such as the failure counter start from 0 without any
     * setup.
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    /** Forgets the default device and everything stored about the terminal. */
    public void reset() {
        // clear() removes every key, install order and failure counter included; afterwards
        // getApiVersion reads "v10" again and getCurrentInstallOrder reads 0.
        prefs.edit().clear().commit();
    }

    /** @return "deviceId|friendlyName|connectionType" of the default device, or "" */
    public String getDefaultDevice() {
        return getString(DEFAULT_DEVICE);
    }

    public void setDefaultDevice(String defaultDevice) {
        putString(DEFAULT_DEVICE, defaultDevice);
    }

    /** @return the address (Bluetooth MAC) of the device last talked to */
    public String getDeviceId() {
        return getString(DEVICE_ID);
    }

    public void setDeviceId(String deviceId) {
        putString(DEVICE_ID, deviceId);
    }

    /** Per-device keys (channel, UUIDs) start with the device address. */
    public String getKeyPrefix() {
        return getDeviceId();
    }

    /** @return the terminal id the terminal reported when it was identified */
    public String getTerminalId() {
        return getString(TERMINAL_ID);
    }

    public void setTerminalId(String terminalId) {
        putString(TERMINAL_ID, terminalId);
    }

    /** @return the SOAP service version of the terminal, "v10" until it reports one */
    public String getApiVersion() {
        // Reads prefs directly instead of using getString, because getString's default would give
        // "" here.
        return prefs.getString(SOAP_VERSION, "v10");
    }

    public void setSoapVersion(String soapVersion) {
        putString(SOAP_VERSION, soapVersion);
    }

    public boolean isUseJson() {
        // Stays false until setUseJson(true) is stored, and returns to false after reset.
        return getBoolean(USE_JSON);
    }

    public void setUseJson(boolean useJson) {
        putBoolean(USE_JSON, useJson);
    }

    public String getTerminalApiVersion() {
        return getString(TERMINAL_API_VERSION);
    }

    public void setTerminalApiVersion(String terminalApiVersion) {
        putString(TERMINAL_API_VERSION, terminalApiVersion);
    }

    /**
     * There is no getter for this key; getDeviceData reads it back through getString.
     */
    public void setTerminalMacAddress(String terminalMacAddress) {
        putString(TERMINAL_MAC_ADDRESS, terminalMacAddress);
    }

    public void setTerminalConfiguredName(String terminalConfiguredName) {
        putString(TERMINAL_CONFIGURED_NAME, terminalConfiguredName);
    }

    public String getTerminalBrand() {
        return getString(TERMINAL_BRAND);
    }

    public void setTerminalBrand(String terminalBrand) {
        putString(TERMINAL_BRAND, terminalBrand);
    }

    public String getTerminalType() {
        return getString(TERMINAL_TYPE);
    }

    public void setTerminalType(String terminalType) {
        putString(TERMINAL_TYPE, terminalType);
    }

    public String getTerminalSerialNumber() {
        return getString(TERMINAL_SERIAL_NUMBER);
    }

    public void setTerminalSerialNumber(String terminalSerialNumber) {
        putString(TERMINAL_SERIAL_NUMBER, terminalSerialNumber);
    }

    public String getTerminalFirmwareVersion() {
        return getString(TERMINAL_FIRMWARE_VERSION);
    }

    public void setTerminalFirmwareVersion(String terminalFirmwareVersion) {
        putString(TERMINAL_FIRMWARE_VERSION, terminalFirmwareVersion);
    }

    public String getTerminalHardwareVersion() {
        return getString(TERMINAL_HARDWARE_VERSION);
    }

    public void setTerminalHardwareVersion(String terminalHardwareVersion) {
        putString(TERMINAL_HARDWARE_VERSION, terminalHardwareVersion);
    }

    public String getTerminalOsVersion() {
        return getString(TERMINAL_OS_VERSION);
    }

    public void setTerminalOsVersion(String terminalOsVersion) {
        putString(TERMINAL_OS_VERSION, terminalOsVersion);
    }

    public void setDisplayHeight(int displayHeight) {
        putInt(DISPLAY_HEIGHT, displayHeight);
    }

    /**
     * This writes the same DISPLAY_WIDTH key that getCurrentInstallOrder reads, so changing either
     * value changes the other.
     */
    public void setDisplayWidth(int displayWidth) {
        putInt(DISPLAY_WIDTH, displayWidth);
    }

    public void setDisplayOffsetX(int displayOffsetX) {
        putInt(DISPLAY_OFFSET_X, displayOffsetX);
    }

    public void setDisplayOffsetY(int displayOffsetY) {
        putInt(DISPLAY_OFFSET_Y, displayOffsetY);
    }

    public void setUnconfirmedBatches(int unconfirmedBatches) {
        putInt(UNCONFIRMED_BATCHES, unconfirmedBatches);
    }

    /** @return the Bluetooth address of this phone, sent as the POS register's address */
    public String getMacAddress() {
        // Fetched live from BtConnection on every call and never stored in the preferences file.
        return BtConnection.getAddress();
    }

    /** @return the name this app registered under */
    public String getConfiguredName() {
        // The name lives in the Preferences store, not in this file, so it survives reset.
        return new Preferences(context).getAppConfiguredName();
    }

    public SyncCredentials getSyncCredentials() {
        // The terminal id is "" if no terminal has been identified yet, or if reset has run since.
        Preferences preferences = new Preferences(context);
        return new SyncCredentials(preferences.getAppConfiguredName(), getTerminalId(), preferences.getDeviceMerchantCode());
    }

    /**
     * The terminal reports the upgrade it holds in the identify fields that are stored here as
     * firmware version (standing-by version) and display width (last install order received).
     */
    public DeviceData getDeviceData() {
        // Each call builds a new object from the values stored at that moment; values written
        // later do not change an object already returned.
        DeviceData deviceData = new DeviceData();
        deviceData.setTerminalId(getTerminalId());
        deviceData.setTerminalApiVersion(getTerminalApiVersion());
        deviceData.setTerminalType(getTerminalType());
        deviceData.setTerminalBrand(getTerminalBrand());
        // Configured name and MAC address have no getters, so they are read by key here.
        deviceData.setTerminalConfiguredName(getString(TERMINAL_CONFIGURED_NAME));
        deviceData.setTerminalMacAddress(getString(TERMINAL_MAC_ADDRESS));
        deviceData.setTerminalSerialNumber(getTerminalSerialNumber());
        deviceData.setTerminalFirmwareVersion(getTerminalFirmwareVersion());
        deviceData.setTerminalOsVersion(getTerminalOsVersion());
        deviceData.setTerminalHardwareVersion(getTerminalHardwareVersion());
        // Integer fields read 0 for anything the terminal has not reported.
        deviceData.setDisplayHeight(getInt(DISPLAY_HEIGHT));
        deviceData.setDisplayWidth(getInt(DISPLAY_WIDTH));
        deviceData.setUnconfirmedBatches(getInt(UNCONFIRMED_BATCHES));
        deviceData.setBrandModelCount(getInt(BRAND_MODEL_COUNT));
        deviceData.setBrandModelVersionCount(getInt(BRAND_MODEL_VERSION_COUNT));
        return deviceData;
    }

    /** @return the last install order the terminal reported as received */
    public int getCurrentInstallOrder() {
        return getInt(DISPLAY_WIDTH);
    }

    public int getLastSuccessfullInstallOrder() {
        // Reads 0 until a successful install order has been stored, and again after reset.
        return getInt(LAST_SUCCESSFULL_INSTALL_ORDER);
    }

    public void setLastSuccessfullInstallOrder(int installOrder) {
        putInt(LAST_SUCCESSFULL_INSTALL_ORDER, installOrder);
    }

    public int getFailureCounter() {
        // Reads 0 until first set; a read followed by a write is two separate commits.
        return getInt(FAILURE_COUNTER);
    }

    public void setFailureCounter(int failureCounter) {
        putInt(FAILURE_COUNTER, failureCounter);
    }

    /**
     * Both brand model counts are read back only by getDeviceData.
     */
    public void setBrandModelCount(int count) {
        putInt(BRAND_MODEL_COUNT, count);
    }

    public void setBrandModelVersionCount(int count) {
        putInt(BRAND_MODEL_VERSION_COUNT, count);
    }
}
