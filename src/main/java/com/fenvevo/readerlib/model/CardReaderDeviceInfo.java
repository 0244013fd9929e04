/*
 * Holds the details of one reader as final fields, set once in the constructor and read through
 * getters. Firmware is kept both as text and as nullable integers, so an unknown numeric or base
 * version stays null instead of 0, while the battery level is a plain int. toString prints every
 * field, including the device id and reader type, which have no getters.
 */
package com.fenvevo.readerlib.model;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

/**
 * Identity, firmware and battery of a detected reader, as reported to the server.
 */
public class CardReaderDeviceInfo {

    private final CardReaderDevice.DeviceId mDeviceId;
    private final int mBatteryLevel;
    private final String mSerialNumber;
    private final String mFirmwareVersionString;
    /**
     * Boxed so that an unknown version can be null; a caller that unboxes it must check for null
     * first.
     */
    private final Integer mFirmwareVersionInt;
    /**
     * Nullable for the same reason as the numeric firmware version.
     */
    private final Integer mBaseFirmwareVersion;
    private final String mDeviceName;
    private final ReaderType mReaderType;
    private final ConnectionMode mConnectionMode;

    public CardReaderDeviceInfo(CardReaderDevice.DeviceId deviceId, int batteryLevel, String serialNumber,
                                String firmwareVersionString, Integer firmwareVersionInt, Integer baseFirmwareVersion,
                                String deviceName, ReaderType readerType, ConnectionMode connectionMode) {
        mDeviceId = deviceId;
        mBatteryLevel = batteryLevel;
        mSerialNumber = serialNumber;
        mFirmwareVersionString = firmwareVersionString;
        mFirmwareVersionInt = firmwareVersionInt;
        mBaseFirmwareVersion = baseFirmwareVersion;
        mDeviceName = deviceName;
        mReaderType = readerType;
        mConnectionMode = connectionMode;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getFirmwareVersionString() {
        return mFirmwareVersionString;
    }

    public Integer getFirmwareVersionInt() {
        return mFirmwareVersionInt;
    }

    public Integer getBaseFirmwareVersion() {
        return mBaseFirmwareVersion;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null one prints as 'null', while null
        // boxed and enum fields print bare.
        return "CardReaderDeviceInfo{" +
                "mDeviceId=" + mDeviceId +
                ", mBatteryLevel=" + mBatteryLevel +
                ", mSerialNumber='" + mSerialNumber + '\'' +
                ", mFirmwareVersionString='" + mFirmwareVersionString + '\'' +
                ", mFirmwareVersionInt=" + mFirmwareVersionInt +
                ", mBaseFirmwareVersion=" + mBaseFirmwareVersion +
                ", mDeviceName='" + mDeviceName + '\'' +
                ", mReaderType=" + mReaderType +
                ", mConnectionMode=" + mConnectionMode +
                '}';
    }
}
