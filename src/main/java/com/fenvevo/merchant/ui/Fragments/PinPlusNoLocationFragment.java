package com.fenvevo.merchant.ui.Fragments;

import android.content.Intent;
import android.provider.Settings;

import com.fenvevo.merchant.R;

/**
 * Shown when a Bluetooth LE scan needs location turned on. The left button opens the location
 * settings and the right button retries the current mode.
 */
public class PinPlusNoLocationFragment extends PinPlusSetupStatusFragment {
    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_error;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.Err_NoRecentGeoLocationReceived);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_app_permission_settings;
    }

    @Override
    protected void handleLeftButtonClick() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected int getRightButtonText() {
        return R.string.pp_btn_fw_retry;
    }

    @Override
    protected void handleRightButtonClick() {
        attemptConnection(getCurrentMode());
    }
}
