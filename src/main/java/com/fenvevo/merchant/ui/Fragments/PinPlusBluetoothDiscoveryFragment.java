/*
 * Base for the reader setup step that lets the user pick one of several scanned Bluetooth readers;
 * subclasses supply getScannedDevices and receive the choice in onBluetoothDeviceSelected.
 * createInstructionView turns each scanned device into a PinPlusOverlayStep and pages through them
 * in a SetupPagerView, with one page fragment per step. The connect button takes the pager's
 * current position as an index into getScannedDevices, so the steps have to keep that list's
 * order.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.ui.Views.SetupPagerView;
import com.fenvevo.readerlib.model.ReaderType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class PinPlusBluetoothDiscoveryFragment extends PinPlusSetupFragment {

    protected SetupPagerView mSetupPagerView;

    @Override
    protected View createInstructionView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.instruction_setup_pager, container, false);

        mSetupPagerView = (SetupPagerView) rootView.findViewById(R.id.setup_pager);

        List<ScannedPinPlusBluetoothDevice> devices = getScannedDevices();
        final List<PinPlusOverlayStep> steps = createSteps(devices);
        // The default createSteps never returns null, but an override may; in that case the pager
        // gets no adapter.
        if (steps != null) {
            // Sets adapter to pager to show overlay pager
            FragmentManager manager = getChildFragmentManager();
            mSetupPagerView.setAdapter(new PinPlusOverlayPagerAdapter(manager, steps));
        }

        return rootView;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.pp_btn_rescan;
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected void handleRightButtonClick() {
        // Index into a fresh getScannedDevices call, matching the page order built in createSteps.
        int leftVisibleItemPosition = mSetupPagerView.getPosition();
        onBluetoothDeviceSelected(getScannedDevices().get(leftVisibleItemPosition));
    }

    @Override
    protected int getRightButtonText() {
        return R.string.pp_btn_connect;
    }

    protected List<PinPlusOverlayStep> createSteps(List<ScannedPinPlusBluetoothDevice> devices) {
        List<PinPlusOverlayStep> steps = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            // Only the first page shows the reader's front; with three devices the flags are true,
            // false, false.
            steps.add(new PinPlusOverlayStep(getReaderType(), devices.get(i), i == 0));
        }

        return steps;
    }

    public abstract List<ScannedPinPlusBluetoothDevice> getScannedDevices();

    protected abstract void onBluetoothDeviceSelected(ScannedPinPlusBluetoothDevice scannedDevice);

    /**
     * Data for one page: the reader type, the scanned device and whether to show the reader's
     * front.
     */
    static class PinPlusOverlayStep implements Serializable {
        ReaderType mReaderType;
        ScannedPinPlusBluetoothDevice mScannedDevice;
        boolean mShowFront;

        PinPlusOverlayStep(ReaderType readerType, ScannedPinPlusBluetoothDevice
                scannedDevice, boolean showFront) {
            mReaderType = readerType;
            mScannedDevice = scannedDevice;
            mShowFront = showFront;
        }

        public ReaderType getReaderType() {
            return mReaderType;
        }

        public ScannedPinPlusBluetoothDevice getScannedDevice() {
            return mScannedDevice;
        }

        public boolean isShowFront() {
            return mShowFront;
        }
    }

    public class PinPlusOverlayPagerAdapter extends SetupPagerView.StepAdapter {
        private List<PinPlusOverlayStep> mSteps;

        public PinPlusOverlayPagerAdapter(FragmentManager fm, List<PinPlusOverlayStep> steps) {
            super(fm);
            mSteps = steps;
        }

        @Override
        public String getText(int position) {
            // The text ignores position. With more than one step, the multiple-devices string and
            // a space go before the base text; with one step, only the base text is shown.
            String baseText = getString(R.string.sumup_pp_setup_select_bt_device);
            return mSteps.size() > 1 ?
                    getString(R.string.sumup_pp_setup_multiple_devices) + " " + baseText :
                    baseText;
        }

        @Override
        public Fragment getItem(int position) {
            return PinPlusOverlayPageFragment.newInstance(mSteps.get(position));
        }

        @Override
        public int getCount() {
            return mSteps.size();
        }

        /**
         * Replaces the list and notifies the pager, so getCount and getItem use the new steps.
         */
        public void setSteps(List<PinPlusOverlayStep> steps) {
            mSteps = steps;
            notifyDataSetChanged();
        }
    }
}
