/*
 * Saves and restores the fragment's screen data and transaction code in an Android Bundle, keyed
 * by field name through a shared Icepick helper. Restore does nothing for a null bundle. Otherwise
 * it reads both fields before handing the bundle to the parent injector. Save lets the parent
 * write first, then adds these two fields.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ReceiptFragment$$Icepick<T extends ReceiptFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Fragments.ReceiptFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mScreenData = (Screen) H.getSerializable(state, "mScreenData");
    target.mTransactionCode = H.getString(state, "mTransactionCode");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mScreenData", target.mScreenData);
    H.putString(state, "mTransactionCode", target.mTransactionCode);
  }
}
