package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.ui.Activities.MiuraSetupActivity;

/**
 * Base class for the Miura setup screens. The host activity must be a MiuraSetupActivity.
 */
public abstract class MiuraSetupFragment extends SetupFragment {

  /**
   * Starts a new device discovery. True restarts the attempt count.
   */
  protected void attemptConnection(boolean firstTry) {
    ((MiuraSetupActivity) getActivity()).getMiuraSetupPresenter().attemptConnection(firstTry);
  }
}
