/*
 * Packs the list of scanned devices into an argument Bundle and creates a
 * PinPlusSelectBtSmartDiscoveryFragment carrying it; injectArguments later reads the list back
 * into the fragment's mScannedDevices field. The constructor and injectArguments must use the same
 * "scannedDevices" key.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;

import java.util.ArrayList;

public final class PinPlusSelectBtSmartDiscoveryFragmentBuilder {
  private final Bundle mArguments = new Bundle();

  public PinPlusSelectBtSmartDiscoveryFragmentBuilder(
      ArrayList<ScannedPinPlusBluetoothDevice> scannedDevices) {

    mArguments.putSerializable("scannedDevices", scannedDevices);
  }

  public static PinPlusSelectBtSmartDiscoveryFragment newPinPlusSelectBtSmartDiscoveryFragment(
      ArrayList<ScannedPinPlusBluetoothDevice> scannedDevices) {
    return new PinPlusSelectBtSmartDiscoveryFragmentBuilder(scannedDevices).build();
  }

  /**
   * Fails fast with IllegalStateException when the fragment has no arguments or lacks the key, for
   * example when it was created with a plain constructor instead of build().
   */
  static final void injectArguments(PinPlusSelectBtSmartDiscoveryFragment fragment) {
    Bundle args = fragment.getArguments();

    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }

    if (!args.containsKey("scannedDevices")) {
      throw new IllegalStateException("required argument scannedDevices is not set");
    }

    // The unchecked cast relies on the builder having stored an ArrayList under this key.
    fragment.mScannedDevices =
        (ArrayList<ScannedPinPlusBluetoothDevice>) args.getSerializable("scannedDevices");
  }

  public final PinPlusSelectBtSmartDiscoveryFragment build() {
    PinPlusSelectBtSmartDiscoveryFragment fragment = new PinPlusSelectBtSmartDiscoveryFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
