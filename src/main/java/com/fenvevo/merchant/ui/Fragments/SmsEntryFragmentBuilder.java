package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * The only intended way to create SmsEntryFragment, because injectArguments rejects a fragment
 * without these arguments.
 */
public final class SmsEntryFragmentBuilder {
  private final Bundle mArguments;

  /**
   * Creates a builder for a {@link com.fenvevo.merchant.ui.Fragments.SmsEntryFragment} instance.
   *
   * @param screenData this value will be stored in the resulting {@link com.fenvevo.merchant.ui.Fragments.SmsEntryFragment} instance.
   */
  public SmsEntryFragmentBuilder(Screen screenData) {
    mArguments = new Bundle();

    // This key must match the one injectArguments checks and reads.
    mArguments.putSerializable("screenData", screenData);
  }

  /**
   * Creates a new {@link com.fenvevo.merchant.ui.Fragments.SmsEntryFragment} instance populated with the
   * same arguments that were used to build this builder.
   *
   * @see #SmsEntryFragmentBuilder(Screen)
   */
  public static SmsEntryFragment newSmsEntryFragment(Screen screenData) {
    return new SmsEntryFragmentBuilder(screenData).build();
  }

  /**
   * Injects the arguments that were used to build this builder into the
   * {@code target} {@link com.fenvevo.merchant.ui.Fragments.SmsEntryFragment} instance. This
   * method should be invoked in the {@link com.fenvevo.merchant.ui.Fragments.SmsEntryFragment#onCreate(android.os.Bundle)} method of
   * the fragment.
   */
  static final void injectArguments(SmsEntryFragment target) {
    // A fragment built with the plain constructor has no arguments and fails here in onCreate.
    final Bundle args = target.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }

    // screenData is required. The key must exist even when its value is null.
    if (!args.containsKey("screenData")) {
      throw new IllegalStateException("required argument screenData is not set");
    }

    target.mScreenData = (Screen) args.getSerializable("screenData");
  }

  /**
   * Returns a new {@link com.fenvevo.merchant.ui.Fragments.SmsEntryFragment} instance with the arguments that
   * were used to build this builder set.
   *
   * @see #newSmsEntryFragment(com.fenvevo.merchant.serverdriven.model.Screen)
   * @return new {@link com.fenvevo.merchant.ui.Fragments.SmsEntryFragment} instance
   */
  public final SmsEntryFragment build() {
    SmsEntryFragment fragment = new SmsEntryFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
