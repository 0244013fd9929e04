/*
 * Creates ChoosePaymentTypeFragment with its Screen stored as the serializable argument
 * "screenData". injectArguments, which the fragment calls from onCreate, copies that argument back
 * into mScreenData. The key must match in both places.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

public final class ChoosePaymentTypeFragmentBuilder {
  private final Bundle mArguments;

  public ChoosePaymentTypeFragmentBuilder(Screen screenData) {
    mArguments = new Bundle();
    mArguments.putSerializable("screenData", screenData);
  }

  public static ChoosePaymentTypeFragment newChoosePaymentTypeFragment(Screen screenData) {
    return new ChoosePaymentTypeFragmentBuilder(screenData).build();
  }

  static final void injectArguments(ChoosePaymentTypeFragment fragment) {
    Bundle args = fragment.getArguments();
    // Fails fast when the fragment was created without arguments, for example by its bare
    // constructor.
    if (args == null) throw new IllegalStateException("No arguments set");
    if (!args.containsKey("screenData")) throw new IllegalStateException("required argument screenData is not set");
    fragment.mScreenData = (Screen) args.getSerializable("screenData");
  }

  public final ChoosePaymentTypeFragment build() {
    ChoosePaymentTypeFragment fragment = new ChoosePaymentTypeFragment();
    // Building twice from one builder gives both fragments the same Bundle instance.
    fragment.setArguments(mArguments);
    return fragment;
  }
}
