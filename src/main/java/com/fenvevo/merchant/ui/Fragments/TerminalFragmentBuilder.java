package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

/**
 * Unlike screenData, terminalMode is optional.
 */
public final class TerminalFragmentBuilder {
  private final Bundle mArguments;

  /**
   * Creates a builder for a {@link TerminalFragment} instance.
   */
  public TerminalFragmentBuilder() {
    mArguments = new Bundle();
  }

  /**
   * Sets the value that will be stored in the {@link TerminalFragment} instance.
   *
   * @see TerminalFragment#mTerminalMode
   */
  public final TerminalFragmentBuilder terminalMode(TerminalFragment.TerminalMode terminalMode) {
    mArguments.putSerializable("terminalMode", terminalMode);

    return this;
  }

  /**
   * Injects the arguments that were used to build this builder into the {@code target}
   * {@link TerminalFragment} instance. This method should be invoked in the
   * {@link TerminalFragment#onCreate(android.os.Bundle)} method of the fragment.
   */
  static final void injectArguments(TerminalFragment target) {
    final Bundle args = target.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }

    // When the key is absent, mTerminalMode keeps whatever value the fragment already holds.
    if (args.containsKey("terminalMode")) {
      target.mTerminalMode = (TerminalFragment.TerminalMode) args.getSerializable("terminalMode");
    }
  }

  /**
   * Returns a new {@link TerminalFragment} instance with the arguments that
   * were used to build this builder set.
   *
   * @return new {@link TerminalFragment} instance
   */
  public final TerminalFragment build() {
    // The same Bundle is shared by every fragment this builder builds.
    TerminalFragment fragment = new TerminalFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
