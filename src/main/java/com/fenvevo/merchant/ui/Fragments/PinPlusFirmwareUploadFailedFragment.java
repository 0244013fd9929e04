/*
 * Error screen shown when a firmware upload failed. It offers two choices: the left button asks
 * the setup activity to retry the update, and the right button, styled with the tertiary layout,
 * abandons setup by finishing the activity. The close button is hidden, so these two buttons are
 * the only exits.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.os.Bundle;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;

public class PinPlusFirmwareUploadFailedFragment extends PinPlusSetupStatusFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowCloseButton(false);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.pp_btn_fw_retry;
    }

    @Override
    protected void handleLeftButtonClick() {
        // The cast requires the host to be a PinPlusSetupActivity; retryUpdate decides what screen
        // follows.
        PinPlusSetupActivity activity = (PinPlusSetupActivity) getActivity();
        activity.retryUpdate();
    }

    @Override
    protected int getRightButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected int getRightButtonText() {
        return R.string.pp_btn_fw_abort;
    }

    @Override
    protected void handleRightButtonClick() {
        // Abort closes the hosting activity outright, with no confirmation step.
        Activity activity = getActivity();
        activity.finish();
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_error;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.pp_setup_text_firmware_update_failed);
    }
}
