/*
 * Saves and restores InformationFragment's mScreenData in a Bundle under "mScreenData", with the
 * helper's class-name prefix added. The fragment's onCreate and onSaveInstanceState reach this
 * class through Icepick, so the screen survives recreation.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class InformationFragment$$Icepick<T extends InformationFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Fragments.InformationFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // The state is null on first creation; the field is then filled by argument injection instead.
    if (state == null) return;
    target.mScreenData = H.getSerializable(state, "mScreenData");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mScreenData", target.mScreenData);
  }
}
