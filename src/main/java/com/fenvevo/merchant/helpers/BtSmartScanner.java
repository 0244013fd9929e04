/*
 * Contract for a Bluetooth LE scanner: startScan takes service UUIDs, a reader type and a previous
 * address, stopScan answers through ScanStopListener, and Callback gets results in legacy or
 * ScanResult form.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.fenvevo.readerlib.model.ReaderType;

import java.util.List;
import java.util.UUID;

public interface BtSmartScanner {

    void startScan(List<UUID> serviceUuids, ReaderType readerType, String previousAddress);

    void stopScan(ScanStopListener listener);

    interface Callback {
        void onLegacyResult(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onNewResult(ScanResult result);

        void toggleBluetooth();
    }

    interface ScanStopListener {
        void onScanStopped();
    }
}
