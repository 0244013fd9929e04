/*
 * Error screen shown when a firmware update was cancelled. It hides the close button and offers
 * one finish button that closes the hosting activity.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.os.Bundle;

import com.fenvevo.merchant.R;

public class PinPlusFirmwareUploadCancelledFragment extends PinPlusSetupStatusFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowCloseButton(false);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.pp_btn_finish;
    }

    @Override
    protected void handleLeftButtonClick() {
        // Finishing the activity ends the whole setup flow, not just this screen.
        Activity activity = getActivity();
        activity.finish();
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_error;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.pp_setup_title_firmware_update_canceled);
    }
}
