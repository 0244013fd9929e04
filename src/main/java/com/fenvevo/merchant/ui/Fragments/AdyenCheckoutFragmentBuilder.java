/*
 * Packs the flow state and screen data into a fragment's arguments bundle under fixed keys, and
 * injectArguments later copies them back into the fragment's package-private fields, failing fast
 * when the bundle or a key is missing.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;

public final class AdyenCheckoutFragmentBuilder {
  /**
   * build passes this one Bundle to every fragment it creates.
   */
  private final Bundle mArguments = new Bundle();

  /**
   * Creates a new {@link AdyenCheckoutFragment} builder.
   */
  public AdyenCheckoutFragmentBuilder(FlowState flowState, Screen screenData) {
    // These keys must match the ones injectArguments checks and reads.
    this.mArguments.putSerializable("flowState", flowState);
    this.mArguments.putSerializable("screenData", screenData);
  }

  /**
   * Creates a new {@link AdyenCheckoutFragment} with the given arguments.
   */
  public static AdyenCheckoutFragment newAdyenCheckoutFragment(FlowState flowState, Screen screenData) {
    return new AdyenCheckoutFragmentBuilder(flowState, screenData).build();
  }

  /**
   * Injects the arguments.
   */
  static final void injectArguments(AdyenCheckoutFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (!args.containsKey("flowState")) {
      throw new IllegalStateException("required argument flowState is not set");
    }
    // containsKey only proves the key was stored, so a null flow state passed to the builder still
    // arrives here as null.
    fragment.mFlowState = (FlowState) args.getSerializable("flowState");
    if (!args.containsKey("screenData")) {
      throw new IllegalStateException("required argument screenData is not set");
    }
    fragment.mScreenData = (Screen) args.getSerializable("screenData");
  }

  /**
   * Creates a new {@link AdyenCheckoutFragment}.
   */
  public final AdyenCheckoutFragment build() {
    AdyenCheckoutFragment fragment = new AdyenCheckoutFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
