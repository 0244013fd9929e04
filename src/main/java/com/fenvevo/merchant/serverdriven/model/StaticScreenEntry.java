/*
 * Serializable pair of a class reference and a flag telling whether that class is shown as a
 * fragment; both fields are set once in a constructor and then only read.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class StaticScreenEntry implements Serializable {

  private final boolean mIsFragment;
  private final Class mClass;

  /**
   * Shorthand for a non-fragment entry: the flag defaults to false.
   */
  public StaticScreenEntry(Class aClass) {
    this(aClass, false);
  }

  public StaticScreenEntry(Class aClass, boolean isFragment) {
    mIsFragment = isFragment;
    mClass = aClass;
  }

  /**
   * Returns the stored class whatever the fragment flag says, so fragment entries also come
   * through this getter.
   */
  public Class getActivityClass() {
    return mClass;
  }

  public boolean isFragment() {
    return mIsFragment;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("StaticScreenEntry{");
    sb.append("mClass=").append(mClass);
    sb.append(", mIsFragment=").append(mIsFragment);
    sb.append('}');
    return sb.toString();
  }
}
