/*
 * Finds nearby PinPlus Bluetooth Smart readers with a timed scan, collects the matching devices
 * and posts them on the event bus. startScan resets the per-scan state and posts two tasks on
 * mHandler: a 15 s overall timeout and a 3 s poll that ends the scan as soon as any reader has
 * been recorded. Both end in finishScan, which stops the scanner and then calls sendResults. The
 * scanner callbacks filter by advertised service UUID and signal strength into mMeasuredDevices.
 * toggleBluetooth stops the scan, power-cycles the adapter through a broadcast receiver and
 * restarts the scan with the same reader type and address.
 */
package com.fenvevo.merchant.controllers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.PinPlusBluetoothScanResultEvent;
import com.fenvevo.merchant.helpers.BtSmartScanner;
import com.fenvevo.merchant.helpers.LegacyBtScanner;
import com.fenvevo.merchant.helpers.ModernBtSmartScanner;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.helpers.ScannedUnkownBTDevice;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.BluetoothUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;
import com.fenvevo.readerlib.pinplus.util.BluetoothDeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PinPlusBTSmartDiscoveryController implements BtSmartScanner.Callback {

    /**
     * Upper bound for one scan: after 15 s finishScan runs even if nothing was found.
     */
    public static final long TOTAL_DETECTION_TIMEOUT_MS = 15000;
    /**
     * Gap between checks of whether any reader has been recorded; the first check also comes 3 s
     * after startScan.
     */
    private static final long SCAN_PERIOD = 3000;
    /**
     * Signal strength in dBm; only readings strictly above it are kept, so -80 passes and -85 or
     * -90 is dropped.
     */
    private static final int RSSI_THRESHOLD = -85;
    /**
     * Created lazily by getInstance; abortScan only reads it and never creates it.
     */
    private static PinPlusBTSmartDiscoveryController sInstance;
    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler;
    @Inject
    EventTracker mTracker;
    @Inject
    ReaderLibManager mReaderLibManager;
    /**
     * True from startScan until the scanner confirms it has stopped; startScan checks it to
     * restart a scan instead of running two.
     */
    private boolean mIsScanRunning;
    /**
     * UUIDs for the current reader type; they are passed to the scanner, and the legacy callback
     * matches advertised UUIDs against them.
     */
    private List<UUID> mServiceUuids;
    /**
     * Replaced with a fresh list on each startScan and sorted in place before it is reported.
     */
    private ArrayList<ScannedPinPlusBluetoothDevice> mMeasuredDevices;
    /**
     * Devices whose legacy scan record held no parsable UUIDs; only handleBrokenBT reads this
     * list.
     */
    private ArrayList<ScannedUnkownBTDevice> mMeasuredUnknownDevices;
    /**
     * Set by toggleBluetooth so that results arriving during the adapter power cycle are ignored;
     * the next startScan clears it.
     */
    private boolean mBluetoothToggleInProgress;
    @Nullable
    private String mPreviousAddress;
    private ReaderType mReaderType;
    private BtSmartScanner mBtSmartScanner;
    /**
     * Non-null only while an adapter power cycle is waiting for state broadcasts.
     */
    private BroadcastReceiver mBluetoothAdapterStateReceiver;

    private PinPlusBTSmartDiscoveryController() {
        // This runs before any other step in the constructor, ahead of the scanner setup.
        CoreState.Instance().inject(this);

        BluetoothManager bluetoothManager =
                (BluetoothManager) CoreState.Instance().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mHandler = new Handler();
        // Below API 21 the legacy scanner is used, and it also gets the handler; from API 21 on
        // the modern scanner is used without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBtSmartScanner = new LegacyBtScanner(this, mBluetoothAdapter, mHandler);
        } else {
            mBtSmartScanner = new ModernBtSmartScanner(this, mBluetoothAdapter);
        }
    }

    /**
     * Synchronized so that two threads calling this at the same time for the first call still get
     * one instance.
     */
    public static synchronized PinPlusBTSmartDiscoveryController getInstance() {
        if (sInstance == null) {
            sInstance = new PinPlusBTSmartDiscoveryController();
        }

        return sInstance;
    }

    /**
     * Static, so it can be called without creating the controller. The listener fires at once when
     * there is no instance or no scan is running, and otherwise about 500 ms after the scanner
     * stops. Unregistering the receiver first means a pending adapter power cycle will not restart
     * the scan.
     */
    public static void abortScan(@Nullable final ScanAbortListener listener) {
        if (sInstance == null) {
            if (listener != null) {
                listener.onScanAborted();
            }
            return;
        }

        sInstance.unregisterBluetoothStateReceiver();

        if (sInstance.mIsScanRunning) {
            sInstance.stopScan(listener);
        } else {
            if (listener != null) {
                listener.onScanAborted();
            }
        }
    }

    public void startScan(final ReaderType readerType) {
        startScan(readerType, null);
    }

    public void startScan(final ReaderType readerType, @Nullable final String previousAddress) {
        // Restart path: the running scan is stopped, and startScan is called again from the abort
        // callback, when mIsScanRunning is already false.
        if (mIsScanRunning) {
            Log.e("Scan is already running, aborting previous scan!");
            mTracker.event("debug", "bt_scan_already_running");
            sendLogToBackend(readerType);

            stopScan(new ScanAbortListener() {
                @Override
                public void onScanAborted() {
                    startScan(readerType, previousAddress);
                }
            });
        } else {
            mIsScanRunning = true;
            mBluetoothToggleInProgress = false;
            mPreviousAddress = previousAddress;

            mReaderType = readerType;
            // Every reader type other than PINPLUS_AIR takes the GMX UUIDs and the unbonding step.
            if (mReaderType == ReaderType.PINPLUS_AIR) {
                mServiceUuids = BtSmartAirTransport.PINPLUS_AIR_SERVICE_UUIDS;
            } else {
                mServiceUuids = BtSmartGmxTransport.PINPLUS_GMX_SERVICE_UUIDS;

                // Just to make sure that the reader is not already bonded.
                unbondGmxReaders();
            }

            // New lists each time, so results from an earlier scan are never reported again.
            mMeasuredDevices = new ArrayList<>();
            mMeasuredUnknownDevices = new ArrayList<>();

            // Both tasks are posted before the scanner starts. stopScan clears every callback on
            // mHandler, so they are cancelled together.
            installTimeout();
            // Example: the polls run at 3 s, 6 s, 9 s and so on; a reader found at 4 s ends the
            // scan at 6 s, and with no reader the timeout ends it at 15 s.
            waitForInterval(SCAN_PERIOD);
            mBtSmartScanner.startScan(mServiceUuids, mReaderType, mPreviousAddress);
        }
    }

    /**
     * Removes the bond of each bonded device whose name starts with the prefix checked below;
     * devices with a null name are skipped.
     */
    private void unbondGmxReaders() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();

        for (BluetoothDevice device : bondedDevices) {
            if (device.getName() != null && device.getName().startsWith("Pin+")) {
                BluetoothDeviceUtils.removeBond(device);
            }
        }
    }

    /**
     * A JSON error is only printed, and the restart in startScan goes ahead.
     */
    private void sendLogToBackend(ReaderType readerType) {
        try {
            JSONObject action = new JSONObject();
            action.put("bt_scan_already_running", readerType.toString());
            rpcManager.Instance().postAction(new rpcActionLog(action));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void installTimeout() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishScan();
            }
        }, TOTAL_DETECTION_TIMEOUT_MS);
    }

    /**
     * Reposts itself every SCAN_PERIOD until at least one reader is recorded, then finishes the
     * scan.
     */
    public void waitForInterval(long scanPeriod) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMeasuredDevices.isEmpty()) {
                    waitForInterval(SCAN_PERIOD);
                } else {
                    finishScan();
                }
            }
        }, scanPeriod);
    }

    /**
     * Results are sent only after the scanner has stopped and the 500 ms delay in stopScan has
     * passed.
     */
    private void finishScan() {
        stopScan(new ScanAbortListener() {
            @Override
            public void onScanAborted() {
                sendResults();
            }
        });
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending task on mHandler. That includes the
     * timeout, the poll, a delayed listener from an earlier stop and a pending adapter enable.
     */
    private void stopScan(final ScanAbortListener listener) {
        mHandler.removeCallbacksAndMessages(null);

        mBtSmartScanner.stopScan(new BtSmartScanner.ScanStopListener() {
            @Override
            public void onScanStopped() {
                // Cleared only once the scanner confirms it has stopped, not when stopping begins.
                mIsScanRunning = false;

                // Wait for any pending scan operations for sure to be over.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onScanAborted();
                        }
                    }
                }, 500);

            }
        });
    }

    /**
     * Sorts with the natural ordering of ScannedPinPlusBluetoothDevice, and the same list object
     * is posted.
     */
    public void sendResults() {
        Collections.sort(mMeasuredDevices);

        if (isBTBroken()) {
            handleBrokenBT();
        } else {
            reportScanResult(mMeasuredDevices);
        }
    }

    private void reportScanResult(ArrayList<ScannedPinPlusBluetoothDevice> measuredDevices) {
        // The event holds the live list instance, not a copy.
        CoreState.getBus().post(new PinPlusBluetoothScanResultEvent(measuredDevices));
    }

    private void filterByRssi(BluetoothDevice device, UUID uuid, int rssi) {
        if (rssi > RSSI_THRESHOLD) {
            addDeviceToList(device, rssi, uuid);
        }
    }

    /**
     * Synchronized like addDeviceToList, and both write the per-scan lists. A device counted as
     * equal to one already listed is not added again, so the first reading is kept.
     */
    private synchronized void addDeviceToUnknownList(BluetoothDevice device, int rssi) {
        if (device.getAddress() == null) {
            Log.e("Device information incomplete");
        } else {
            ScannedUnkownBTDevice u_measured_device = new ScannedUnkownBTDevice(device.getAddress(), rssi);

            if (!mMeasuredUnknownDevices.contains(u_measured_device)) {
                mMeasuredUnknownDevices.add(u_measured_device);
            }
        }
    }

    /**
     * The remove and add pair keeps the latest reading of a device, which moves to the end of the
     * list until sendResults sorts it.
     */
    private synchronized void addDeviceToList(BluetoothDevice device, int rssi, UUID uuid) {
        if (device.getName() == null || device.getAddress() == null) {
            Log.e("Device information incomplete");
        } else {
            ScannedPinPlusBluetoothDevice s_measured_device = new ScannedPinPlusBluetoothDevice(
                    device.getName(), device.getAddress(), uuid, rssi);

            // Replace an earlier measurement of the same device with the latest one.
            mMeasuredDevices.remove(s_measured_device);
            mMeasuredDevices.add(s_measured_device);
        }
    }

    /**
     * An exact match on one device model string; only on that model is the unknown-device list
     * used.
     */
    private boolean isBTBroken() {
        return "Lenovo A3500-FL".equals(Build.MODEL);
    }

    /**
     * There are three cases. Recorded readers are reported. If there are none but unknown devices
     * exist, the first one after sorting is stored as the saved address for the reader type and
     * detection goes through the reader library. Otherwise an empty list is reported.
     */
    private void handleBrokenBT() {
        if (!mMeasuredDevices.isEmpty()) {
            reportScanResult(mMeasuredDevices);

        } else if (!mMeasuredUnknownDevices.isEmpty()) {
            // At least one device was found.
            Collections.sort(mMeasuredUnknownDevices);
            if (mReaderType == ReaderType.PINPLUS_GMX) {
                CoreState.Instance().getUserPreferences().setPinPlusGmxBtSmartAddress(mMeasuredUnknownDevices.get(0).getAddress());
            } else if (mReaderType == ReaderType.PINPLUS_AIR) {
                CoreState.Instance().getUserPreferences().setPinPlusAirBtSmartAddress(mMeasuredUnknownDevices.get(0).getAddress());
            }

            mReaderLibManager.detectCardReader(mReaderType, ConnectionMode.BLUETOOTH_SMART);
        } else {
            reportScanResult(mMeasuredDevices);
        }

    }

    @Override
    public void onLegacyResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Only logs; the result is still processed.
        if (!mIsScanRunning) {
            Log.e("Scan should not be running!");
        }
        if (!mBluetoothToggleInProgress) {
            // With a previous address, only that exact device is accepted. It is stored with a
            // null UUID, bypasses the RSSI filter, and the scan is finished from mHandler.
            if (mPreviousAddress != null) {
                if (device.getAddress().equals(mPreviousAddress)) {
                    addDeviceToList(device, rssi, null);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finishScan();
                        }
                    });
                }
            } else {
                // A record with no parsable UUIDs goes to the unknown list. Each advertised UUID
                // that is among mServiceUuids is checked against the signal threshold separately.
                List<UUID> parsedUuids = BluetoothUtils.parseUUIDs(scanRecord);
                if (parsedUuids.size() > 0) {
                    for (UUID uuid : parsedUuids) {
                        if (mServiceUuids.contains(uuid)) {
                            filterByRssi(device, uuid, rssi);
                        }
                    }
                } else {
                    addDeviceToUnknownList(device, rssi);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onNewResult(ScanResult result) {
        if (!mIsScanRunning) {
            Log.e("Scan should not be running!");
        }
        if (!mBluetoothToggleInProgress) {
            // On this path, results without service UUIDs are ignored entirely, and nothing goes
            // to the unknown list.
            if (result.getScanRecord().getServiceUuids() != null) {
                // With a previous address, the first result that has any UUIDs is recorded with a
                // null UUID, without comparing its address, and finishScan is called directly. The
                // loop below still runs afterwards.
                if (mPreviousAddress != null) {
                    addDeviceToList(result.getDevice(), result.getRssi(), null);
                    finishScan();
                }

                // Here the advertised UUIDs are not compared with mServiceUuids; only the signal
                // threshold filters them.
                for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                    filterByRssi(result.getDevice(), uuid.getUuid(), result.getRssi());
                }
            }
        }
    }

    @Override
    public void toggleBluetooth() {
        // Set before stopping so that callbacks arriving while the scan is stopping are ignored.
        mBluetoothToggleInProgress = true;
        stopScan(new ScanAbortListener() {
            @Override
            public void onScanAborted() {
                toggleBluetoothAdapter();
            }
        });
    }

    private void toggleBluetoothAdapter() {
        // The receiver reacts to the broadcasts that follow: STATE_OFF schedules the enable 1 s
        // later, and STATE_ON unregisters itself and restarts the scan. Other states are ignored.
        mBluetoothAdapter.disable();
        mBluetoothAdapterStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra yields ERROR, which matches no case and does nothing.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            turnBluetoothBackOn();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            unregisterBluetoothStateReceiver();
                            // startScan clears mBluetoothToggleInProgress, so results are accepted
                            // again.
                            startScan(mReaderType, mPreviousAddress);
                            break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        CoreState.Instance().getContext().registerReceiver(mBluetoothAdapterStateReceiver, filter);
    }

    private void turnBluetoothBackOn() {
        // The enable waits 1 s after the off state. A stopScan during that second cancels it,
        // because it clears all handler tasks.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.enable();
            }
        }, 1000);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that is swallowed. Nulling the field makes repeated calls do nothing.
     */
    private void unregisterBluetoothStateReceiver() {
        if (mBluetoothAdapterStateReceiver != null) {
            try {
                CoreState.Instance().getContext().unregisterReceiver(mBluetoothAdapterStateReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            mBluetoothAdapterStateReceiver = null;
        }
    }

    /**
     * Runs on mHandler after a stop completes, or at once from abortScan when there is nothing to
     * stop.
     */
    public interface ScanAbortListener {
        void onScanAborted();
    }
}
