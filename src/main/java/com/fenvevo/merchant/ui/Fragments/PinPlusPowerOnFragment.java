package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/**
 * Fallback screen asking to switch the reader on; the button retries the current mode.
 */
public class PinPlusPowerOnFragment extends PinPlusGenericConnectFragment {
    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_power_on;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.pp_setup_check_power);
    }
}
