/*
 * Stores the flow state and the screen data in an argument Bundle and builds a ReadCardFragment
 * with them. injectArguments copies both back into the fragment's mFlowState and mScreenData
 * fields.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;

public final class ReadCardFragmentBuilder {
  private final Bundle mArguments = new Bundle();

  public ReadCardFragmentBuilder(FlowState flowState, Screen screenData) {

    mArguments.putSerializable("flowState", flowState);
    mArguments.putSerializable("screenData", screenData);
  }

  public static ReadCardFragment newReadCardFragment(FlowState flowState, Screen screenData) {
    return new ReadCardFragmentBuilder(flowState, screenData).build();
  }

  /**
   * Checks and assigns the values in order, so when only screenData is missing, mFlowState has
   * already been set when the IllegalStateException is thrown.
   */
  static final void injectArguments(com.fenvevo.merchant.ui.Fragments.ReadCardFragment fragment) {
    Bundle args = fragment.getArguments();

    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }

    if (!args.containsKey("flowState")) {
      throw new IllegalStateException("required argument flowState is not set");
    }

    fragment.mFlowState = (FlowState) args.getSerializable("flowState");

    if (!args.containsKey("screenData")) {
      throw new IllegalStateException("required argument screenData is not set");
    }

    fragment.mScreenData = (Screen) args.getSerializable("screenData");
  }

  /**
   * Every fragment built by the same builder shares the one Bundle instance, mArguments.
   */
  public final ReadCardFragment build() {
    ReadCardFragment fragment = new ReadCardFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
