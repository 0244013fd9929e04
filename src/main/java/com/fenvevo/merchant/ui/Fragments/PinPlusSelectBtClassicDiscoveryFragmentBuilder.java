/*
 * Builds PinPlusSelectBtClassicDiscoveryFragment instances with the scanned-device list in their
 * arguments under the key "scannedDevices". It also reads that list back into the fragment's field
 * when the fragment is created. The list travels as a Serializable, so it is restored the same way
 * after the fragment is recreated.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;

import java.util.ArrayList;

public final class PinPlusSelectBtClassicDiscoveryFragmentBuilder {
  private final Bundle mArguments;

  public PinPlusSelectBtClassicDiscoveryFragmentBuilder(ArrayList<ScannedPinPlusBluetoothDevice> scannedDevices) {
    mArguments = new Bundle();
    // Stores the list as a Serializable under the same key that injectArguments reads.
    mArguments.putSerializable("scannedDevices", scannedDevices);
  }

  public static PinPlusSelectBtClassicDiscoveryFragment newPinPlusSelectBtClassicDiscoveryFragment(ArrayList<ScannedPinPlusBluetoothDevice> scannedDevices) {
    return new PinPlusSelectBtClassicDiscoveryFragmentBuilder(scannedDevices).build();
  }

  /**
   * Called from the fragment's onCreate. It fails fast with IllegalStateException when the
   * arguments or the key are missing.
   */
  static final void injectArguments(PinPlusSelectBtClassicDiscoveryFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }

    if (!args.containsKey("scannedDevices")) {
      throw new IllegalStateException("required argument scannedDevices is not set");
    }
    // The unchecked cast relies on the builder having stored an ArrayList of scanned devices under
    // this key.
    fragment.mScannedDevices = (ArrayList<ScannedPinPlusBluetoothDevice>) args.getSerializable("scannedDevices");
  }

  /**
   * Each call creates a new fragment; all fragments from one builder share the same arguments
   * Bundle.
   */
  public final PinPlusSelectBtClassicDiscoveryFragment build() {
    PinPlusSelectBtClassicDiscoveryFragment fragment = new PinPlusSelectBtClassicDiscoveryFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
