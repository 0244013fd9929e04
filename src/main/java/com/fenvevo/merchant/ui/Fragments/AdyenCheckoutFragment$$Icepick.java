/*
 * Saves and restores the fragment's mScreenData through a Bundle under the key "mScreenData",
 * chaining to the superclass injector for any inherited state.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

import icepick.Bundler;
import icepick.Injector;
import icepick.Injector.Helper;

import java.util.HashMap;
import java.util.Map;

public class AdyenCheckoutFragment$$Icepick<T extends AdyenCheckoutFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Helper H = new Helper("com.fenvevo.merchant.ui.Fragments.AdyenCheckoutFragment$$Icepick.", BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so the target keeps its current fields and the
    // superclass restore is skipped as well.
    if (state == null) {
      return;
    }
    target.mScreenData = H.getSerializable(state, "mScreenData");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mScreenData", target.mScreenData);
  }

}
