/*
 * Stores the screen data in a fragment's arguments under "screenData", and injectArguments copies
 * it back into the fragment's field, throwing IllegalStateException when the bundle or key is
 * missing.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

public final class ApplicationSelectionFragmentBuilder {
  private final Bundle mArguments = new Bundle();

  /**
   * Creates a new {@link ApplicationSelectionFragment} builder.
   */
  public ApplicationSelectionFragmentBuilder(Screen screenData) {
    // The key must match the one injectArguments checks and reads.
    this.mArguments.putSerializable("screenData", screenData);
  }

  /**
   * Creates a new {@link ApplicationSelectionFragment} with the given arguments.
   */
  public static ApplicationSelectionFragment newApplicationSelectionFragment(Screen screenData) {
    return new ApplicationSelectionFragmentBuilder(screenData).build();
  }

  /**
   * Injects the arguments.
   */
  static final void injectArguments(ApplicationSelectionFragment fragment) {
    // Called from the fragment's onCreate after the Icepick restore, so this value replaces any
    // restored one.
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (!args.containsKey("screenData")) {
      throw new IllegalStateException("required argument screenData is not set");
    }
    fragment.mScreenData = (Screen) args.getSerializable("screenData");
  }

  /**
   * Creates a new {@link ApplicationSelectionFragment}.
   */
  public final ApplicationSelectionFragment build() {
    // Each build call shares this builder's single arguments bundle.
    ApplicationSelectionFragment fragment = new ApplicationSelectionFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
