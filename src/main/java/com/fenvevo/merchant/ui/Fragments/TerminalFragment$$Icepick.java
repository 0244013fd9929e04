/*
 * Saves and restores the fragment's mTerminalMode through a Bundle. save runs the parent injector
 * first and then writes the mode as a Serializable under the key "mTerminalMode". restore reads
 * the mode back before handing the Bundle to the parent. TerminalFragment calls both through
 * Icepick.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class TerminalFragment$$Icepick<T extends TerminalFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Fragments.TerminalFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is no saved state, so the field keeps whatever value it already
    // holds.
    if (state == null) {
      return;
    }
    target.mTerminalMode = (com.fenvevo.merchant.ui.Fragments.TerminalFragment.TerminalMode) H.getSerializable(state, "mTerminalMode");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mTerminalMode", target.mTerminalMode);
  }
}
