/*
 * Discovery screen for readers found over Bluetooth Smart. Its device list is fixed by the
 * arguments, which its builder injects in onCreate. Selecting a device forwards it to the setup
 * activity, and the left button retries a Bluetooth Smart connection.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.readerlib.model.ConnectionMode;

import java.util.ArrayList;
import java.util.List;

public class PinPlusSelectBtSmartDiscoveryFragment extends PinPlusBluetoothDiscoveryFragment {

    /**
     * Set by the builder's injectArguments in onCreate; nothing else in this class updates it.
     */
    ArrayList<ScannedPinPlusBluetoothDevice> mScannedDevices;

    public static PinPlusSelectBtSmartDiscoveryFragment newInstance(ArrayList<ScannedPinPlusBluetoothDevice> devices) {
        return PinPlusSelectBtSmartDiscoveryFragmentBuilder.newPinPlusSelectBtSmartDiscoveryFragment(devices);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PinPlusSelectBtSmartDiscoveryFragmentBuilder.injectArguments(this);
    }

    @Override
    public List<ScannedPinPlusBluetoothDevice> getScannedDevices() {
        return mScannedDevices;
    }

    @Override
    protected void onBluetoothDeviceSelected(ScannedPinPlusBluetoothDevice discoveredDevice) {
        PinPlusSetupActivity activity = (PinPlusSetupActivity) getActivity();
        // The cast requires a PinPlusSetupActivity host, which continues setup with the chosen
        // device.
        activity.onBtSmartDeviceSelected(discoveredDevice);
    }

    @Override
    protected void handleLeftButtonClick() {
        // Forces Bluetooth Smart rather than the current mode, unlike the generic connect screens.
        attemptConnection(ConnectionMode.BLUETOOTH_SMART);
    }
}
