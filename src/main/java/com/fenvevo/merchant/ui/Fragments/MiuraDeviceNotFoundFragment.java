package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.OSUtils;

/**
 * Shown after a failed pairing. The left button calls support and the right button searches
 * again, counting as a further attempt.
 */
public class MiuraDeviceNotFoundFragment extends MiuraSetupStatusFragment {

  @Override
  protected int getStatusImageResource() {
    return R.drawable.sumup_setup_power_on;
  }

  @Override
  protected String getStatusText() {
    return getString(R.string.sumup_miura_setup_connect_instruction);
  }

  @Override
  protected int getLeftButtonText() {
    return getPhoneButtonTextOrDisable(getActivity());
  }

  @Override
  protected void handleLeftButtonClick() {
    OSUtils.startIntentDialAction(getActivity());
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
    attemptConnection(false);
  }
}
