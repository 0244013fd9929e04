/*
 * Discovers nearby classic Bluetooth card terminals whose names start with either of two prefixes,
 * bonds with each match and reports the outcome through a PairingStateListener. startScan
 * registers a broadcast receiver, stores the listener, arms a 20-second timeout and starts
 * discovery. The receiver then drives bonding from found-device, bond-state and pairing-request
 * broadcasts. The receiver keeps the mShouldRebond flag across broadcasts, and it and the timeout
 * both report through the stored listener. finish undoes startScan by cancelling the timeout and
 * discovery and unregistering the receiver.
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

import com.fenvevo.adyen.MiuraTerminal;
import com.fenvevo.adyen.utils.MiuraTerminalUtils;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.util.BluetoothUtils;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.merchant.util.MiuraBluetoothDeviceUtils;

import java.util.Set;

public class MiuraBTClassicDiscoveryController {
    /**
     * Time allowed before bonding starts; a BOND_BONDING broadcast cancels the timeout, so it
     * limits only the wait for a bond to begin, not the whole pairing.
     */
    private static final long SCAN_TIMEOUT_MS = 20000L;

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;

    private PairingStateListener mPairingStateListener;
    /**
     * Bound to the looper of the constructing thread, which must have one; the timeout runnable
     * runs on that thread.
     */
    private final Handler mTimeoutHandler;

    public MiuraBTClassicDiscoveryController() {
        mContext = CoreState.Instance().getContext();
        mTimeoutHandler = new Handler(Looper.myLooper());
    }

    public interface PairingStateListener {
        void onPairingSuccessful(BluetoothDevice bluetoothDevice);
        void onPairingFailed();
        void onPairingConfirmationPending(MiuraTerminal.Type readerType);
    }

    /**
     * Fires SCAN_TIMEOUT_MS after startScan unless bonding has begun; it tears the scan down
     * first, so no later broadcast reaches the listener, then reports failure.
     */
    public Runnable mScanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
            onPairingFailed();
        }
    };

    /**
     * Can run repeatedly or before startScan: stopScan checks for a null adapter and
     * unregisterReceiver catches the not-registered error.
     */
    public void finish() {
        stopScan();
        unregisterReceiver();
    }

    /**
     * Intent reveiver to pair with Adyen and Payleven terminal.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Set when a found device was already bonded and its bond is being removed; a later
        // BOND_NONE that did not come from BONDING then bonds it again, and the flag clears only
        // after that re-bond call succeeds.
        private boolean mShouldRebond;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE);

                new StringBuilder("device found : ").append(device.getName());

                if (device.getName() != null) {
                    // Only names with one of the two prefixes are candidates; every matching
                    // device reported during discovery goes through bonding.
                    if (device.getName().startsWith("adyen") || device.getName().startsWith("payleven")) {
                        new StringBuilder("Candidate device found - ").append(device.getName());

                        /**
                         * An already paired device is unbonded first and bonded again once
                         * the bond has been removed.
                         */
                        if (isPairedDevice(device.getAddress())) {
                            mShouldRebond = true;
                            MiuraBluetoothDeviceUtils.removeBond(device);
                        }
                        // createBond is called right after removeBond, before the removal has been
                        // broadcast; for a re-bonded device the BOND_NONE branch calls it once
                        // more.
                        MiuraBluetoothDeviceUtils.CreateBondResult bondResult =
                                MiuraBluetoothDeviceUtils.createBond(device);
                        if (bondResult != MiuraBluetoothDeviceUtils.CreateBondResult.SUCCESSFUL) {
                            Log.e("Error while creating bond");
                            // An INVOCATION_TARGET_ERROR result counts as success with this
                            // device, and any other non-successful result as failure; a successful
                            // call reports nothing here because its outcome arrives later as a
                            // bond-state broadcast.
                            if (bondResult
                                == MiuraBluetoothDeviceUtils.CreateBondResult.INVOCATION_TARGET_ERROR) {
                                onPairingSuccessful(device);
                            } else {
                                onPairingFailed();
                            }
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to 0, which matches none of the bond-state constants,
                // so such a broadcast falls through the switch. There is no address filter: bond
                // changes of any device are handled.
                int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
                String.format("Pairing state %s -> %s", prevState, newState);
                final BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE);
                switch (newState) {
                    case BluetoothDevice.BOND_BONDED:
                        new StringBuilder("Paired with ").append(device.getName());
                        onPairingSuccessful(device);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        new StringBuilder("Pairing with ").append(device.getName());
                        // Bonding has started, so the discovery timeout is cancelled and the user
                        // may take as long as needed to confirm.
                        mTimeoutHandler.removeCallbacks(mScanTimeoutRunnable);
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // A drop from BONDING to NONE means the pairing was refused or failed; it
                        // is logged locally and to the backend before the outcome is chosen.
                        if (prevState == BluetoothDevice.BOND_BONDING) {
                            Log.w("User did not approve pairing with " + device.getName());
                            LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#warning#pairingRejected");
                            if (BluetoothUtils.isMiuraPairingBrokenForDevice()) {
                                // On devices with broken Miura pairing a rejected pairing counts as successful.
                                onPairingSuccessful(device);
                            } else {
                                onPairingFailed();
                            }
                        } else if (mShouldRebond) {
                            // A BOND_NONE that did not come from BONDING is taken as the end of
                            // the bond removal started in the found-device branch, so bonding is
                            // requested again.
                            MiuraBluetoothDeviceUtils.CreateBondResult bondResult =
                                    MiuraBluetoothDeviceUtils.createBond(device);
                            if (bondResult
                                != MiuraBluetoothDeviceUtils.CreateBondResult.SUCCESSFUL) {
                                Log.e("Error while creating bond");
                                onPairingFailed();
                            } else {
                                mShouldRebond = false;
                            }
                        }
                        break;
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The listener learns which reader type is asking, derived from the device name,
                // before the pairing is confirmed in code.
                mPairingStateListener
                    .onPairingConfirmationPending(
                            MiuraTerminalUtils.getReaderTypeByName(device.getName()));
                MiuraBluetoothDeviceUtils.setPairingConfirmation(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            }
        }
    };

    public void startScan(PairingStateListener pairingStateListener) {
        // The receiver is registered before the listener is stored; every callback path
        // dereferences mPairingStateListener without a null check, so it must be set by the time a
        // broadcast is handled.
        registerReceiver();
        mPairingStateListener = pairingStateListener;
        // getDefaultAdapter returns null on hardware without Bluetooth, so an adapter is a
        // precondition here.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mTimeoutHandler.postDelayed(mScanTimeoutRunnable, SCAN_TIMEOUT_MS);
        mBluetoothAdapter.startDiscovery();
    }

    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        mContext.registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        try {
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered; catching it lets finish run more than once.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ignored) {
            ignored.getMessage();
        }
    }

    private void onPairingFailed() {
        mPairingStateListener.onPairingFailed();
    }

    private void onPairingSuccessful(BluetoothDevice bluetoothDevice) {
        mPairingStateListener.onPairingSuccessful(bluetoothDevice);
    }

    private void stopScan() {
        mTimeoutHandler.removeCallbacks(mScanTimeoutRunnable);
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    private boolean isPairedDevice(String address) {
        // Matches by hardware address against the adapter's bonded set, using the adapter stored
        // by startScan.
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
}
