/*
 * Scans for Bluetooth LE devices with the BluetoothAdapter scan calls available from API 18, and
 * posts each result to the callback on the given handler's thread. The service UUIDs, reader type
 * and previous address given to startScan are not used, so no filtering is applied to the scan.
 */
package com.fenvevo.merchant.helpers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.fenvevo.readerlib.model.ReaderType;

import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class LegacyBtScanner implements BtSmartScanner {
    private final BtSmartScanner.Callback mCallback;
    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler;
    private LegacyBluetoothCallback mLegacyBluetoothCallback;

    public LegacyBtScanner(BtSmartScanner.Callback callback, BluetoothAdapter adapter, Handler handler) {
        mCallback = callback;
        mBluetoothAdapter = adapter;
        mHandler = handler;
    }

    @Override
    public void startScan(List<UUID> serviceUuids, ReaderType readerType, String previousAddress) {
        // A fresh callback object is made per scan, and stopScan must pass this same instance. A
        // second startScan before stopScan therefore loses the reference to the first.
        mLegacyBluetoothCallback = new LegacyBluetoothCallback();
        mBluetoothAdapter.startLeScan(mLegacyBluetoothCallback);
    }

    @Override
    public void stopScan(ScanStopListener listener) {
        mBluetoothAdapter.stopLeScan(mLegacyBluetoothCallback);
        // Stopping is synchronous here, so the listener runs at once on the caller's thread.
        listener.onScanStopped();
    }

    private class LegacyBluetoothCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Results are reposted so that onLegacyResult runs on the handler's thread rather than
            // in the scan callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onLegacyResult(device, rssi, scanRecord);
                }
            });
        }
    }
}
