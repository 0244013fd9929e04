package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/**
 * First cable screen: asks to plug the reader into the audio jack.
 */
public class PinPlusConnectCableFragment extends PinPlusGenericConnectFragment {
    @Override
    protected int getStatusImageResource() {
        return R.drawable.pp_setup_mode_cable;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_mode_to_cable);
    }
}
