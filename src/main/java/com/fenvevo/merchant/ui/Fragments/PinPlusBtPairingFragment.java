package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/**
 * Shown while the Bluetooth pairing with the reader is confirmed; it has no buttons.
 */
public class PinPlusBtPairingFragment extends PinPlusSetupStatusFragment {
    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_please_wait;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pairing_in_notification_bar);
    }
}
