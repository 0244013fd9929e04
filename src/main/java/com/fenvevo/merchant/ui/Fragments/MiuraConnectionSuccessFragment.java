/*
 * Supplies the reader-setup success screen: a finish button label, a success image and a connected
 * message.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.MiuraSetupActivity;

public class MiuraConnectionSuccessFragment extends MiuraSetupStatusFragment {

    @Override
    protected int getLeftButtonText() {
        return R.string.pp_btn_finish;
    }

    /**
     * The cast requires the hosting activity to be a MiuraSetupActivity.
     */
    @Override
    protected void handleLeftButtonClick() {
        ((MiuraSetupActivity) getActivity()).onSetupSuccessful();
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_success;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_miura_setup_connected);
    }
}
