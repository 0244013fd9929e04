/*
 * Saves and restores the activity's mFlowState field in a Bundle as a Serializable, chaining to
 * the superclass injector for any inherited state.
 */
package com.fenvevo.merchant.ui.Activities;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.FlowState;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CheckoutAPIDrivenPageActivity$$Icepick<T extends CheckoutAPIDrivenPageActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity$$Icepick.", BUNDLERS);

  public void restore(T target, Bundle state) {
    // A null bundle, as on first creation, leaves mFlowState untouched. The activity treats that
    // null as the start of a new flow.
    if (state == null) {
      return;
    }
    target.mFlowState = (FlowState) H.getSerializable(state, "mFlowState");
    super.restore(target, state);
  }

  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mFlowState", target.mFlowState);
  }
}
