/*
 * Saves and restores the seven @State fields of TxFailedFragment in a Bundle, under keys that
 * start with the helper's class-name prefix, so the fragment's screen type, texts and resource ids
 * survive recreation. save writes the superclass state first and then these fields. restore reads
 * these fields first and then calls the superclass.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class TxFailedFragment$$Icepick<T extends TxFailedFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.ui.Fragments.TxFailedFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so returning early leaves every field as it was.
    if(state == null) return;
    // Screen and ScreenType go through putSerializable, so both types must stay Serializable for
    // this round trip to work.
    target.mScreenData = (Screen) H.getSerializable(state, "mScreenData");
    target.mErrorMessage = H.getString(state, "mErrorMessage");
    target.mErrorCode = H.getInt(state, "mErrorCode");
    target.mScreenTitleRes = H.getInt(state, "mScreenTitleRes");
    target.mSecondErrorMessageRes = H.getInt(state, "mSecondErrorMessageRes");
    target.mFirstErrorMessageRes = H.getInt(state, "mFirstErrorMessageRes");
    target.mType = (TxFailedFragment.ScreenType) H.getSerializable(state, "mType");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mScreenData", target.mScreenData);
    H.putString(state, "mErrorMessage", target.mErrorMessage);
    H.putInt(state, "mErrorCode", target.mErrorCode);
    H.putInt(state, "mScreenTitleRes", target.mScreenTitleRes);
    H.putInt(state, "mSecondErrorMessageRes", target.mSecondErrorMessageRes);
    H.putInt(state, "mFirstErrorMessageRes", target.mFirstErrorMessageRes);
    H.putSerializable(state, "mType", target.mType);
  }
}
