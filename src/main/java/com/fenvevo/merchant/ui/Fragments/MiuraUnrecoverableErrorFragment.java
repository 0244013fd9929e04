/*
 * Status screen for a setup error that cannot be retried. It shows a support image and text with
 * the support phone number, and its left button starts a dial action. Unlike the recoverable
 * variant, it overrides no right-button method.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.OSUtils;

import javax.inject.Inject;

public class MiuraUnrecoverableErrorFragment extends MiuraSetupStatusFragment {

  @Inject
  UserModel mUserModel;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before getStatusText reads mUserModel; super.onCreate comes first.
    CoreState.Instance().inject(this);
  }

  @Override
  protected int getStatusImageResource() {
    return R.drawable.sumup_setup_support;
  }

  @Override
  protected String getStatusText() {
    return getString(R.string.sumup_miura_setup_register_error_unrecoverable, mUserModel.getUserVisibleSupportPhoneNumber());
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

}
