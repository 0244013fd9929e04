package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/**
 * Shown while the connection to the reader is set up; it has no buttons.
 */
public class PinPlusConnectFragment extends PinPlusSetupStatusFragment {
    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_please_wait;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.checkout_connecting_bt);
    }
}
