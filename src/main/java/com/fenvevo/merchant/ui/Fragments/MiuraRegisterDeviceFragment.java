package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/**
 * Shown while the terminal is prepared and registered; it has no buttons.
 */
public class MiuraRegisterDeviceFragment extends MiuraSetupStatusFragment {

  @Override
  protected int getStatusImageResource() {
    return R.drawable.sumup_setup_please_wait;
  }

  @Override
  protected String getStatusText() {
    return getString(R.string.sumup_connecting_miura_terminal);
  }
}
