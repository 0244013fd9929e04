/*
 * Error screen of the reader setup flow for devices without Bluetooth 4.0. It hides the close
 * button, shows an error image and fixed text, and its left button acts like the Back key.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.R;

public class PinPlusAirUnsupportedFragment extends PinPlusSetupStatusFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowCloseButton(false);
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_error;
    }

    @Override
    protected String getStatusText() {
        return "Your phone or tablet does not currently support Bluetooth 4.0. " +
                "Please check if a system update is available or contact support";
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.pp_btn_connect_generic;
    }

    @Override
    protected void handleLeftButtonClick() {
        // press back button
        getActivity().onBackPressed();
    }
}
