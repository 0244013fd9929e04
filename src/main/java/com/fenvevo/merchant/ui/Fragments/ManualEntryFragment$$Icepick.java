/*
 * Saves the fragment's mScreenData field into its Bundle and reads it back, under a key made of
 * the helper's class-name prefix plus the field name. save calls the superclass first and restore
 * calls it last.
 */
package com.fenvevo.merchant.ui.Fragments;

import icepick.Bundler;
import icepick.Injector;

// Generated code from Icepick. Do not modify!
public class ManualEntryFragment$$Icepick<T extends ManualEntryFragment> extends Injector.Object<T> {
  private static final java.util.Map<java.lang.String, Bundler<?>> BUNDLERS = new java.util.HashMap<java.lang.String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Fragments.ManualEntryFragment$$Icepick.", BUNDLERS);
  @Override public void restore(T target, android.os.Bundle state) {
    // A null bundle means there is no saved state, so the field keeps its current value.
    if (state == null) {
      return;
    }
    target.mScreenData = (com.fenvevo.merchant.serverdriven.model.Screen) H.getSerializable(state, "mScreenData");
    super.restore(target, state);
  }

  @Override public void save(T target, android.os.Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mScreenData", target.mScreenData);
  }
}
