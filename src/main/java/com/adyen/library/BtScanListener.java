package com.adyen.library;

import android.bluetooth.BluetoothDevice;

/**
 * Follows a Bluetooth discovery. A status of 0 means it went well, 1 that it could not start.
 */
public interface BtScanListener {

    void onDeviceFound(BluetoothDevice device);

    void onDiscoveryStart(int status, String message);

    void onDiscoveryComplete(int status, String message);
}
