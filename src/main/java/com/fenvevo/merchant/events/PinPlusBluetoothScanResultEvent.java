/*
 * Event carrying the PIN Plus devices found by a Bluetooth scan. The list is kept by reference and
 * is not copied, so changes made through getDevices are seen by every holder of this event.
 */
package com.fenvevo.merchant.events;

import android.support.annotation.NonNull;

import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;

import java.util.ArrayList;

public class PinPlusBluetoothScanResultEvent {

    private final ArrayList<ScannedPinPlusBluetoothDevice> mDevices;

    public PinPlusBluetoothScanResultEvent(@NonNull ArrayList<ScannedPinPlusBluetoothDevice> devices) {
        mDevices = devices;
    }

    public ArrayList<ScannedPinPlusBluetoothDevice> getDevices() {
        return mDevices;
    }

    @Override
    public String toString() {
        return "PinPlusBTScanResultEvent{" +
                "mDevices=" + mDevices + '}';
    }
}
