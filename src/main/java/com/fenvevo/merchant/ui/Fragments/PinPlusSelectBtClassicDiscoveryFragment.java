/*
 * Discovery screen listing scanned Bluetooth Classic readers as pager pages. The device list
 * arrives through the arguments and may later be replaced through onDeviceListUpdated. Pages are
 * built only once a view exists: updates before that are stored and applied in onViewCreated.
 * Selecting a device goes to the setup activity, and the left button retries a Classic connection.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.View;

import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.readerlib.model.ConnectionMode;

import java.util.ArrayList;
import java.util.List;

public class PinPlusSelectBtClassicDiscoveryFragment extends PinPlusBluetoothDiscoveryFragment {

    /**
     * Filled from the arguments by the builder in every onCreate. A list pushed later through
     * onDeviceListUpdated is not written back, so recreating the fragment restores the list it was
     * built with.
     */
    ArrayList<ScannedPinPlusBluetoothDevice> mScannedDevices;

    public static PinPlusSelectBtClassicDiscoveryFragment newInstance(ArrayList<ScannedPinPlusBluetoothDevice> devices) {
        return PinPlusSelectBtClassicDiscoveryFragmentBuilder.newPinPlusSelectBtClassicDiscoveryFragment(devices);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws IllegalStateException if the fragment was not created through its builder with a
        // device list.
        PinPlusSelectBtClassicDiscoveryFragmentBuilder.injectArguments(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the list stored so far, covering updates that arrived before the view existed.
        onDeviceListUpdated(mScannedDevices);
    }

    @Override
    public List<ScannedPinPlusBluetoothDevice> getScannedDevices() {
        return mScannedDevices;
    }

    @Override
    protected void onBluetoothDeviceSelected(ScannedPinPlusBluetoothDevice discoveredDevice) {
        PinPlusSetupActivity activity = (PinPlusSetupActivity) getActivity();
        // Hands the choice to the activity; the cast requires a PinPlusSetupActivity host.
        activity.onBtClassicAirSelected(discoveredDevice);
    }

    @Override
    protected void handleLeftButtonClick() {
        attemptConnection(ConnectionMode.BLUETOOTH_CLASSIC);
    }

    /**
     * Always stores the list, but rebuilds pages only while a view exists; otherwise onViewCreated
     * applies it later.
     */
    public void onDeviceListUpdated(ArrayList<ScannedPinPlusBluetoothDevice> devices) {
        mScannedDevices = devices;
        if (getView() != null) {
            List<PinPlusOverlayStep> steps = createSteps(mScannedDevices);
            setSteps(steps);
        }
    }

    private void setSteps(List<PinPlusOverlayStep> steps) {
        // Assumes the inherited pager already has a PinPlusOverlayPagerAdapter set.
        PinPlusOverlayPagerAdapter pagerAdapter = (PinPlusOverlayPagerAdapter) mSetupPagerView.getAdapter();
        pagerAdapter.setSteps(steps);
    }
}
