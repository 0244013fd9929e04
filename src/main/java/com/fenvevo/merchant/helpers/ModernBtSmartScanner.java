/*
 * Scans for Bluetooth LE devices with the API 21 BluetoothLeScanner on its own HandlerThread.
 * startScan records the UUIDs and previous address, creates the worker and queues a start message.
 * stopScan queues a stop message that stops the scan, quits the worker and then calls the
 * listener. The scan is filtered to the previous address when one is given, and otherwise to the
 * listed service UUIDs. Each startScan creates a new worker thread and overwrites the fields set
 * by the previous one.
 */
package com.fenvevo.merchant.helpers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelUuid;

import com.fenvevo.readerlib.model.ReaderType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(21)
public class ModernBtSmartScanner implements BtSmartScanner {
    /**
     * Message codes handled by WorkerCallback.
     */
    private static final int MSG_START_SCAN = 1;
    private static final int MSG_STOP_SCAN = 2;
    private final BtSmartScanner.Callback mCallback;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Written on the caller's thread in startScan and read on the worker in initLeScanner; sending
     * the start message after the writes orders the two.
     */
    private List<UUID> mServiceUuids;
    private String mPreviousAddress;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    public ModernBtSmartScanner(BtSmartScanner.Callback callback, BluetoothAdapter adapter) {
        mCallback = callback;
        mBluetoothAdapter = adapter;
    }

    @Override
    public void startScan(List<UUID> serviceUuids, ReaderType readerType, String previousAddress) {
        mServiceUuids = serviceUuids;
        mPreviousAddress = previousAddress;

        // A new worker thread is made per scan and is quit in handleStopScan.
        mWorkerThread = new HandlerThread("BTSmartScan-Worker");
        mWorkerThread.start();

        mWorkerHandler = new Handler(mWorkerThread.getLooper(), new WorkerCallback());
        // All scanner calls run on the worker thread, so startScan returns at once.
        mWorkerHandler.obtainMessage(MSG_START_SCAN).sendToTarget();
    }

    /**
     * Must follow startScan, because mWorkerHandler is null until then. The listener is called on
     * the worker thread, or at once when the worker has already quit after an earlier stop.
     */
    @Override
    public void stopScan(ScanStopListener listener) {
        if (!mWorkerHandler.sendMessage(mWorkerHandler.obtainMessage(MSG_STOP_SCAN, listener))) {
            listener.onScanStopped();
        }
    }

    /**
     * Called only from handleStopScan on the worker thread.
     */
    private void stopWorkerThread() {
        if (mWorkerThread != null) {
            // The field is cleared before the quit, so a second call does nothing.
            HandlerThread t = mWorkerThread;
            mWorkerThread = null;
            t.quit();
        }
    }

    /**
     * Holds the scanner state and runs only on the worker thread, so its fields are touched by one
     * thread.
     */
    @TargetApi(21)
    private class WorkerCallback implements Handler.Callback {
        private BluetoothLeScanner mLEScanner;
        private ScanSettings mScanSettings;
        private ArrayList<ScanFilter> mScanFilters;
        private ScanCallback mScanCallback;

        @Override
        public boolean handleMessage(Message msg) {
            new StringBuilder().append("Message to handle: ").append(msg);
            switch (msg.what) {
                case MSG_START_SCAN:
                    handleStartScan();
                    break;

                case MSG_STOP_SCAN:
                    handleStopScan((ScanStopListener) msg.obj);
                    break;
            }
            // Returning true marks every message as handled; unknown codes are ignored.
            return true;
        }

        private void handleStartScan() {
            initLeScanner();
            // getBluetoothLeScanner returns null when Bluetooth is off, and in that case the start
            // is skipped without notice.
            if (mLEScanner != null) {
                mLEScanner.startScan(mScanFilters, mScanSettings, mScanCallback);
            }
        }

        @TargetApi(21)
        private void initLeScanner() {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mScanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            mScanFilters = new ArrayList<>();
            // A known previous address narrows the scan to that one device and ignores the UUIDs.
            // Otherwise one filter is added per service UUID, and a result matching any filter is
            // reported. An empty UUID list adds no filters.
            if (mPreviousAddress != null) {
                mScanFilters.add(new ScanFilter.Builder().setDeviceAddress(mPreviousAddress).build());
            } else {
                for (UUID serviceUuid : mServiceUuids) {
                    mScanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
                }
            }

            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Each single result is forwarded unchanged; batch results are not forwarded.
                    mCallback.onNewResult(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // Only a registration failure asks the callback to toggle Bluetooth; other
                    // error codes are dropped.
                    if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                        mCallback.toggleBluetooth();
                    }
                }
            };
        }

        private void handleStopScan(ScanStopListener listener) {
            // Discards any other messages still queued on the worker before stopping.
            mWorkerHandler.removeCallbacksAndMessages(null);
            // The scanner is only told to stop while the adapter is enabled; with the adapter off
            // this step is skipped.
            if (mLEScanner != null && mBluetoothAdapter.isEnabled()) {
                mLEScanner.stopScan(mScanCallback);
            }

            stopWorkerThread();

            // Called on the worker thread, after the quit has been requested.
            listener.onScanStopped();
        }
    }
}
