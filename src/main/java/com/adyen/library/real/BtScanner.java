/*
 * Runs a Bluetooth discovery and forwards its events to a listener through a broadcast receiver.
 * scanAvailableBtDevices closes any BtConnection link and cancels a running discovery. It then
 * registers a fresh receiver for found, started and finished events and starts discovery on the
 * shared adapter, and the receiver unregisters itself when discovery finishes. The listener and
 * receiver are static, so the latest scan's listener gets events from any receiver still
 * registered.
 */
package com.adyen.library.real;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.adyen.library.BtScanListener;
import com.adyen.library.util.BTUtil;

import java.util.Locale;

public class BtScanner {
    private static final String tag = "example-lib-" + BtScanner.class.getSimpleName();
    private static BtScanListener listener;
    /**
     * Holds the last receiver created, so registerReceiver can unregister it before replacing it.
     */
    private static BroadcastReceiver mReceiver = null;
    private Context context;

    public BtScanner(Context theContext) {
        context = theContext;
    }

    private void unRegisterReceiver() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered; that is ignored here and in onReceive.
        try {
            if (mReceiver != null) {
                context.unregisterReceiver(mReceiver);
            }
        } catch (IllegalArgumentException ignore) {
        }
    }

    private void registerReceiver() {

        unRegisterReceiver();

        // Create a BroadcastReceiver for ACTION_FOUND and wire it to the listener
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                    // Found new BT device
                    BluetoothDevice result = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // fetch UUID info for devices with a matching terminal name
                    if (result != null) {
                        // Names are matched case-insensitively under the default locale, and only
                        // matching devices get a UUID fetch. Every found device, even a null one,
                        // still reaches the listener.
                        if (result.getName() != null && (result.getName().toLowerCase(Locale.getDefault()).contains("adyen") ||
                                                         result.getName().toLowerCase(Locale.getDefault()).contains("payleven"))) {
                            BTUtil.fetchUuids(result);
                        }
                    }

                    listener.onDeviceFound(result);

                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

                    listener.onDiscoveryStart(0, "Scanning Started");

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                    listener.onDiscoveryComplete(0, "Scanning Complete");

                    try {
                        // Uses the scanner's own context rather than the one passed to onReceive.
                        BtScanner.this.context.unregisterReceiver(this);
                    } catch (IllegalArgumentException ignore) {
                    }

                }
            }
        };

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        context.registerReceiver(mReceiver, filter);
    }

    public synchronized void scanAvailableBtDevices(BtScanListener theListener) {
        listener = theListener;

        // disconnect any open connection before scanning
        BtConnection.disconnectDevice();

        stopScanBtDevices();

        registerReceiver();

        // A failed start is reported as onDiscoveryStart with code 1; the receiver is
        // unregistered.
        if (!BtConnection.getDefaultAdapter().startDiscovery()) {
            unRegisterReceiver();
            listener.onDiscoveryStart(1, "could not start scanning, is bluetooth enabled?");
        }
    }

    public synchronized void stopScanBtDevices() {

        // Cancels only when a discovery is running, so calling it when idle does nothing.
        if (BtConnection.isDiscovering()) {
            BtConnection.cancelDiscovery();
        }
    }
}
