/*
 * Value object for a reader found during a Bluetooth scan: name, address, signal strength and
 * advertised service UUID. The is checks classify the device by comparing that UUID with the
 * transport constants, so with no UUID each check is false. Equality and hashing use only the
 * address, and ordering compares RSSI with the arguments reversed.
 */
package com.fenvevo.merchant.helpers;

import android.support.annotation.NonNull;

import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;

import java.io.Serializable;
import java.util.UUID;

public class ScannedPinPlusBluetoothDevice implements Serializable, Comparable<ScannedPinPlusBluetoothDevice>{
    private final String mName;
    private final String mAddress;
    private final int mRssi;
    private final UUID mServiceUUID;

    public ScannedPinPlusBluetoothDevice(String name, String address, UUID ServiceUUID, int rssi) {
        mName = name;
        mAddress = address;
        mServiceUUID = ServiceUUID;
        mRssi = rssi;
    }

    /**
     * Used for devices seen without a service UUID, so every type check then returns false.
     */
    public ScannedPinPlusBluetoothDevice(String name, String address, int rssi) {
        this(name, address, null, rssi);
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public UUID getServiceUUID() {
        return mServiceUUID;
    }

    public int getRssi() {
        return mRssi;
    }

    public boolean isPinPlusWuble() {
        return BtSmartGmxTransport.GMX_WUBLE_SERVICE_UUID.equals(getServiceUUID());
    }

    /**
     * The Lite UUID is accepted here too, so a Lite device reports true for both isPinPlusCSR and
     * isPinPlusLite.
     */
    public boolean isPinPlusCSR() {
        return BtSmartGmxTransport.GMX_PINCSR_SERVICE_UUID.equals(getServiceUUID()) ||
                BtSmartGmxTransport.GMX_PINCSR_WAKE_FIX_SERVICE_UUID.equals(getServiceUUID()) ||
                BtSmartGmxTransport.GMX_PIN_LITE_SERVICE_UUID.equals(getServiceUUID());
    }

    public boolean isPinPlusLite() {
        return BtSmartGmxTransport.GMX_PIN_LITE_SERVICE_UUID.equals(getServiceUUID());
    }

    public boolean isAirPin() {
        return BtSmartAirTransport.AIR_PIN_SERVICE_UUID.equals(getServiceUUID());
    }



    /**
     * Two scans of the same address are equal whatever their RSSI or name, so a hash set keeps one
     * entry per reader.
     */
    @Override
    public boolean equals(Object o) {
        return mAddress.equals(((ScannedPinPlusBluetoothDevice) o).getAddress());
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    /**
     * Passes the other device first, which gives the reverse of what Utils.compare returns for
     * this device against the other.
     */
    @Override
    public int compareTo(@NonNull ScannedPinPlusBluetoothDevice measuredDevice) {
        return Utils.compare(measuredDevice.mRssi, mRssi);
    }

    /**
     * The name is left out of the text.
     */
    @Override
    public String toString(){
        return "ScannedPinPlusBTDevice{" +
               "mAddress='" + mAddress + '\'' +
               ", mRssi=" + mRssi +
               ", mServiceUUID=" + mServiceUUID +
               '}';
    }
}
