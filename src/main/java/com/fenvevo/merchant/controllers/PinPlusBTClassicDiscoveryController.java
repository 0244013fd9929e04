/*
 * Scans for classic Bluetooth card readers whose names start with either of two prefixes, collects
 * them with their signal strength, and pairs with one chosen by address. The broadcast receiver is
 * registered in the constructor and stays registered until destroy. startScan resets the device
 * list and runs discovery for up to 13 seconds. Each found device updates the list and posts it on
 * the bus, and the list is posted again when discovery finishes. pairDevice stores the target
 * address and listener and creates a transport for that address; bond-state broadcasts for that
 * address then clean up the transport and report success or failure.
 */
package com.fenvevo.merchant.controllers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.events.PinPlusBluetoothScanResultEvent;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.readerlib.pinplus.transport.BtClassicTransport;
import com.fenvevo.readerlib.pinplus.transport.TransportListener;

import java.util.ArrayList;
import java.util.Set;

public class PinPlusBTClassicDiscoveryController {
    /**
     * Discovery is cancelled after this delay; each startScan restarts the full window.
     */
    private static final long SCAN_TIMEOUT_MS = 13000L;
    private String mPairingDeviceAddress;
    private DevicePairedListener mDevicePairedListener;
    /**
     * Replaced by a fresh list on each startScan and null until the first one.
     */
    private ArrayList<ScannedPinPlusBluetoothDevice> mMeasuredDevices;
    private BtClassicTransport mBtClassicTransport;

    private BluetoothAdapter mBluetoothAdapter;

    private Context mContext;
    private final Handler mTimeoutHandler;

    public PinPlusBTClassicDiscoveryController(Context context) {
        mContext = context;
        CoreState.Instance().inject(this);
        // Bound to the constructing thread's looper, which that thread must have; the timeout runs
        // there.
        mTimeoutHandler = new Handler(Looper.myLooper());
        // Registered at construction, so discovery and bond broadcasts are handled even before
        // startScan or pairDevice; destroy is the only place that unregisters.
        registerReceiver();
    }

    public interface DevicePairedListener {
        void onPairingSuccessful();
        void onPairingFailed();
    }

    /**
     * Releases what the controller created; the transport is cleaned up only if pairDevice was
     * called.
     */
    public void destroy() {
        stopScan();
        unregisterReceiver();
        if (mBtClassicTransport != null) {
            mBtClassicTransport.cleanup();
        }
    }

    /**
     * Only cancels discovery; results have already been posted for each device as it was found.
     */
    public Runnable mScanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Intent reveiver to pair with SumUp reader.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE);

                if (device.getName() != null) {
                    if (device.getName().startsWith("PP") || device.getName().startsWith("SumUp")) {
                        Log.i("Device found - " + device.toString());
                        // The RSSI comes as a short extra; a missing value defaults to 0.
                        int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                        addDeviceToList(device, rssi);
                    }
                }

            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
                String.format("Pairing state %s -> %s", prevState, newState);
                final BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE);

                // Only the address set by pairDevice is followed; before pairDevice it is null, so
                // every bond broadcast is ignored.
                if (device.getAddress().equals(mPairingDeviceAddress)) {
                    switch (newState) {
                        case BluetoothDevice.BOND_BONDED:
                            Log.i("Paired with " + device.getName());
                            onPairingSuccess();
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            new StringBuilder("Pairing with ").append(device.getName());
                            break;
                        // A drop from BONDED to NONE is only logged; only a drop from BONDING, a
                        // refused or failed pairing, reports failure.
                        case BluetoothDevice.BOND_NONE:
                            Log.i("Unpaired with " + device.getName());
                            if (prevState == BluetoothDevice.BOND_BONDING) {
                                Log.e("User did not approve pairing");
                                onPairingFailed();
                            }
                            break;
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Posts the current list once more at the end of discovery.
                CoreState.getBus()
                    .post(new PinPlusBluetoothScanResultEvent(mMeasuredDevices));
            }
        }
    };

    public void startScan() {
        mMeasuredDevices = new ArrayList<>();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mTimeoutHandler.removeCallbacks(mScanTimeoutRunnable);
        mTimeoutHandler.postDelayed(mScanTimeoutRunnable, SCAN_TIMEOUT_MS);
        mBluetoothAdapter.startDiscovery();
    }

    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException  ignored) {
            ignored.getMessage();
        }
    }

    private void onPairingFailed() {
        // Both outcomes clean up the transport before notifying, and both need pairDevice to have
        // set the transport and listener.
        mBtClassicTransport.cleanup();
        mDevicePairedListener.onPairingFailed();
    }

    private void onPairingSuccess() {
        mBtClassicTransport.cleanup();
        mDevicePairedListener.onPairingSuccessful();
    }

    /**
     * Adds a BluetoothDevice to mMeasuredDevices, replacing an equal entry, and posts the updated list.
     *
     * @param device List item to be added
     * @param rssi RSSI to be added
     */
    private synchronized void addDeviceToList(BluetoothDevice device, int rssi) {
        // Synchronized so concurrent calls don't interleave the remove and the add; devices
        // without a name or address are logged and skipped.
        if (device.getName() != null && device.getAddress() != null) {

            ScannedPinPlusBluetoothDevice item =
                    new ScannedPinPlusBluetoothDevice(device.getName(),
                    device.getAddress(), rssi);

            // An entry equal to the new item is removed before the add, so repeated sightings that
            // compare equal leave one entry, now at the end with the latest RSSI.
            if (!mMeasuredDevices.remove(item)) {
                new StringBuilder().append(device.toString()).append(" - RSSI ").append(
                    rssi);
            }

            mMeasuredDevices.add(item);

            // Each accepted sighting posts the whole list, so subscribers see it grow during the
            // scan.
            CoreState.getBus().post(new PinPlusBluetoothScanResultEvent(mMeasuredDevices));
        } else {
            Log.e("Device information incomplete");
        }
    }

    public void stopScan() {
        mTimeoutHandler.removeCallbacks(mScanTimeoutRunnable);
        // The null check lets this run before any startScan, as destroy may do.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Returns whether address is already paired to the Adapter.
     */
    public boolean isPairedDevice(String address) {
        // Looks up the adapter itself instead of using the field, so it works before startScan;
        // devices are compared by hardware address.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void pairDevice(String address, DevicePairedListener devicePairedListener) {
        // Replaces the address and listener used by bond-state handling. The transport's listener
        // callbacks are all empty, so the outcome is reported only through the bond-state
        // broadcasts.
        mPairingDeviceAddress = address;
        mDevicePairedListener = devicePairedListener;
        mBtClassicTransport = new BtClassicTransport(new TransportListener() {
            @Override
            public void onReceive(byte[] bytes) {

            }

            @Override
            public void onMessageSent(String s) {

            }

            @Override
            public void onTransportReady() {

            }

            @Override
            public void onTransportDisconnected() {

            }

            @Override
            public void onTransportError() {

            }

            @Override
            public void onFatalTransportError() {

            }

            @Override
            public void installInitTimeout() {

            }

            @Override
            public void cancelInitTimeout() {

            }
        }, address);
    }
}
