/*
 * A setup status screen that asks the user to confirm pairing with a Miura reader, with a picture
 * matching the reader model. The terminal type comes in through arguments set by
 * MiuraPairingConfirmationFragmentBuilder and is read back in onCreate.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.fenvevo.adyen.MiuraTerminal;
import com.fenvevo.merchant.R;

public class MiuraPairingConfirmationFragment extends MiuraSetupStatusFragment {

  public static MiuraPairingConfirmationFragment newInstance(MiuraTerminal.Type terminalType) {
    return MiuraPairingConfirmationFragmentBuilder.newMiuraPairingConfirmationFragment(terminalType);
  }

  MiuraTerminal.Type mTerminalType;

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This must run before getStatusImageResource reads mTerminalType. It throws
    // IllegalStateException if the fragment was created without the builder's arguments.
    MiuraPairingConfirmationFragmentBuilder.injectArguments(this);
  }

  @Override
  protected String getStatusText() {
    return getString(R.string.sumup_confirm_pairing_miura);
  }

  @Override
  protected int getStatusImageResource() {
    // Only M06 and M10 have images; any other type throws, and a null mTerminalType makes the
    // switch throw NullPointerException.
    switch (mTerminalType) {
      case M06:
        return R.drawable.miura_pairing_confirmation_m6;
      case M10:
        return R.drawable.miura_pairing_confirmation_m10;
      default:
        throw new IllegalStateException("Reader of type " + mTerminalType + "unknown!");
    }
  }

}
