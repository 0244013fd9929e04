/*
 * Stores a MiuraTerminal.Type in a Bundle under "terminalType" and sets it as the arguments of a
 * new MiuraPairingConfirmationFragment. The fragment copies the value back into mTerminalType from
 * onCreate. newMiuraPairingConfirmationFragment is the one-step path: construct, then build.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.adyen.MiuraTerminal;

public final class MiuraPairingConfirmationFragmentBuilder {
  private final Bundle mArguments = new Bundle();

  public MiuraPairingConfirmationFragmentBuilder(MiuraTerminal.Type terminalType) {
    mArguments.putSerializable("terminalType", terminalType);
  }

  public static MiuraPairingConfirmationFragment newMiuraPairingConfirmationFragment(MiuraTerminal.Type terminalType) {
    return new MiuraPairingConfirmationFragmentBuilder(terminalType)
        .build();
  }

  static final void injectArguments(MiuraPairingConfirmationFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    // Only a missing key throws here. The stored value itself is not checked, so whatever was put
    // in under the key is assigned as is.
    if (!args.containsKey("terminalType")) {
      throw new IllegalStateException("required argument terminalType is not set");
    }
    fragment.mTerminalType = (com.fenvevo.adyen.MiuraTerminal.Type) args.getSerializable("terminalType");
  }

  public final MiuraPairingConfirmationFragment build() {
    MiuraPairingConfirmationFragment fragment = new MiuraPairingConfirmationFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
