/*
 * Status screen that tells the user which connection mode the reader must be set to. The image and
 * text follow the current mode, and the inherited button connects in that mode.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;
import com.fenvevo.readerlib.model.ConnectionMode;

public class PinPlusModeFragment extends PinPlusGenericConnectFragment {
    @Override
    protected int getStatusImageResource() {
        // Only CABLE gets the cable picture; every other mode falls through to the Bluetooth image
        // and text.
        return getCurrentMode() == ConnectionMode.CABLE ? R.drawable.pp_setup_mode_cable : R.drawable.pp_setup_mode_bt;
    }

    @Override
    protected String getStatusText() {
        return getCurrentMode() == ConnectionMode.CABLE ? getString(R.string.sumup_pp_setup_mode_to_cable) : getString(R.string.sumup_pp_setup_mode_to_bt);
    }
}
