/*
 * Packs a list of Miura terminals into a Bundle under the key "miuraTerminals" and attaches that
 * Bundle to a new MiuraPairedDeviceListFragment. Later, injectArguments copies the list back into
 * the fragment's mMiuraTerminals field. The fragment needs those arguments before injectArguments
 * runs, or that call throws IllegalStateException.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.adyen.MiuraTerminal;

import java.util.ArrayList;

public final class MiuraPairedDeviceListFragmentBuilder {
  private final Bundle mArguments = new Bundle();

  public MiuraPairedDeviceListFragmentBuilder(ArrayList<MiuraTerminal> miuraTerminals) {
    mArguments.putSerializable("miuraTerminals", miuraTerminals);
  }

  public static MiuraPairedDeviceListFragment newMiuraPairedDeviceListFragment(ArrayList<MiuraTerminal> miuraTerminals) {
    return new MiuraPairedDeviceListFragmentBuilder(miuraTerminals)
        .build();
  }

  static final void injectArguments(MiuraPairedDeviceListFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (!args.containsKey("miuraTerminals")) {
      throw new IllegalStateException("required argument miuraTerminals is not set");
    }
    fragment.mMiuraTerminals = (java.util.ArrayList<MiuraTerminal>) args.getSerializable("miuraTerminals");
  }

  public final MiuraPairedDeviceListFragment build() {
    MiuraPairedDeviceListFragment fragment = new MiuraPairedDeviceListFragment();
    // Every build() call hands over the same mArguments instance, so two fragments built from one
    // builder share a single Bundle.
    fragment.setArguments(mArguments);
    return fragment;
  }
}
