/*
 * Saves and restores ApplicationSelectionFragment's mScreenData through a Bundle under the key
 * "mScreenData", with the superclass injector handling inherited state.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

import icepick.Bundler;
import icepick.Injector;
import icepick.Injector.Helper;

import java.util.HashMap;
import java.util.Map;

public class ApplicationSelectionFragment$$Icepick<T extends ApplicationSelectionFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Helper H = new Helper("com.fenvevo.merchant.ui.Fragments.ApplicationSelectionFragment$$Icepick.", BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    // With no saved bundle the method returns at once, leaving mScreenData as it was and skipping
    // the superclass restore.
    if (state == null) {
      return;
    }
    target.mScreenData = H.getSerializable(state, "mScreenData");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Superclass state is written first, then this class's field.
    super.save(target, state);
    H.putSerializable(state, "mScreenData", target.mScreenData);
  }

}
