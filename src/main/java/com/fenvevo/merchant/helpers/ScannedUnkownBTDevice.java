/*
 * Scan result for a Bluetooth device known only by address and signal strength. As with
 * ScannedPinPlusBluetoothDevice, equality and hashing use only the address.
 */
package com.fenvevo.merchant.helpers;

import android.support.annotation.NonNull;

import com.fenvevo.merchant.util.Utils;

import java.io.Serializable;

public class ScannedUnkownBTDevice implements Serializable, Comparable<ScannedUnkownBTDevice> {
    private final String mAddress;
    private final int mRssi;

    public ScannedUnkownBTDevice(String address, int rssi) {
        mAddress = address;
        mRssi = rssi;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getRssi() {
        return mRssi;
    }


    @Override
    public boolean equals(Object o) {
        return mAddress.equals(((ScannedUnkownBTDevice) o).getAddress());
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    /**
     * Passes the other device first, which reverses the order Utils.compare gives for this device
     * against the other.
     */
    @Override
    public int compareTo(@NonNull ScannedUnkownBTDevice measuredDevice) {
        return Utils.compare(measuredDevice.mRssi, mRssi);
    }

    @Override
    public String toString(){
        return "ScannedUnkownBTDevice{" +
               "mAddress='" + mAddress + '\'' +
               ", mRssi=" + mRssi +
               '}';
    }
}
