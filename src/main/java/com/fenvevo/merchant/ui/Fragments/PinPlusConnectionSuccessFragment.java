/*
 * Final success screen after a reader connects. It hides the close button, reads an optional
 * firmware version from its arguments, and its single finish button hands control back to the
 * setup activity.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;

public class PinPlusConnectionSuccessFragment extends PinPlusSetupStatusFragment {
    public static final String EXTRA_FIRMWARE_VERSION = "firmware_version";
    private String mFirmwareVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowCloseButton(false);
        Bundle bundle = getArguments();
        // The arguments are optional; without them mFirmwareVersion stays null.
        if (bundle != null) {
            mFirmwareVersion = bundle.getString(EXTRA_FIRMWARE_VERSION);
        }
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.pp_btn_finish;
    }

    @Override
    protected void handleLeftButtonClick() {
        // The cast requires the host activity to be a PinPlusSetupActivity.
        PinPlusSetupActivity activity = (PinPlusSetupActivity) getActivity();
        activity.onSetupSuccessful();
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_success;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_connected);
    }
}
