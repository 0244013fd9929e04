/*
 * Status screen shown when a reader connection fails, with the support phone number in its text.
 * Its left button starts a dial action and its right button retries through
 * attemptConnection(true). mUserModel is filled by CoreState's injector in onCreate, so
 * getStatusText depends on that injection having run first.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.OSUtils;

import javax.inject.Inject;

public class MiuraRecoverableErrorFragment extends MiuraSetupStatusFragment {

  @Inject
  UserModel mUserModel;


  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CoreState.Instance().inject(this);
  }

  @Override
  protected int getStatusImageResource() {
    return R.drawable.sumup_setup_error;
  }

  @Override
  protected String getStatusText() {
    // The user-visible support number is formatted into the string resource as its argument, so
    // the message follows whatever number the user model holds.
    return getString(R.string.sumup_pp_setup_connection_failed, mUserModel.getUserVisibleSupportPhoneNumber());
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
    attemptConnection(true);
  }

}
