package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/**
 * Cable fallback screen asking to turn the volume up; the button retries the current mode.
 */
public class PinPlusVolumeFragment extends PinPlusGenericConnectFragment {
    @Override
    protected int getStatusImageResource() {
        return R.drawable.pp_setup_mode_cable;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_increase_volume);
    }
}
