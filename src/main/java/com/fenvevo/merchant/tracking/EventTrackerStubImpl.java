/*
 * Implements every EventTracker method with an empty body, so calls record nothing, keep no state,
 * return nothing and ignore all arguments, including nulls.
 */
package com.fenvevo.merchant.tracking;

import android.support.annotation.Nullable;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

public class EventTrackerStubImpl implements EventTracker {

  @Override public void startSession(String deviceId) {

  }

  /**
   * Parameter names differ from the interface (type for category), but arguments bind by position,
   * so nothing changes for callers.
   */
  @Override public void event(String type, String action) {

  }

  @Override public void event(String type, String action, String label) {

  }

  @Override public void event(String type, String action, String label, Long value) {

  }

  /**
   * Named screenName here while the interface calls it action; the argument is ignored either way.
   */
  @Override public void endWelcomeScreenTiming(String screenName) {

  }

  @Override public void screen(String screenName) {

  }

  @Override public void startReaderTiming(String name) {

  }

  @Override public void startReaderTiming(String name, String value) {

  }

  @Override public void endReaderTiming() {

  }

  /**
   * The device argument is neither read nor stored.
   */
  @Override public void endReaderTiming(CardReaderDevice cardReaderDevice) {

  }

  @Override public void startFullCheckoutTiming() {

  }

  /**
   * Accepts any status, null included, because the body never touches it.
   */
  @Override public void endFullCheckoutTiming(TransactionStatus transactionStatus) {

  }

  @Override public void startCheckoutReaderTiming() {

  }

  @Override public void setCardReaderForCheckoutReaderTiming(CardReaderDevice device) {

  }

  @Override public void endCheckoutReaderTiming() {

  }

  /**
   * Nothing is recorded, whether or not the start and end checkout reader timing calls were made
   * before it.
   */
  @Override public void recordCheckoutReaderTiming(TransactionStatus status) {

  }

  /**
   * The duration is discarded, so network timings produce no output through this implementation.
   */
  @Override public void networkTiming(long duration, String name, String category, String label) {

  }

  @Override public void pinPlusEvent(String name, ConnectionMode mode) {

  }

  @Override public void pinPlusEvent(String name, ConnectionMode mode, Long value) {

  }

  @Override public void checkoutEvent(String name, String state, long duration) {

  }

  @Override public void checkoutEvent(String name, String error) {

  }

  @Override public void checkoutEvent(String name) {

  }

  /**
   * None of the speed negotiation details are kept or checked.
   */
  @Override public void speedNegotiationEvent(String name, int oldState, int newState,
      boolean success, long elapsedTime) {

  }

  @Override public void drawerEvent(String name, String label) {

  }

  @Override public void receiptScreenEvent(String action) {

  }

  /**
   * A null label needs no handling because the body does nothing.
   */
  @Override public void receiptScreenEvent(String action, @Nullable String label) {

  }

  @Override public void compatibilityEvent(String name) {

  }

  @Override public void compatibilityEvent(String name, @Nullable Long value) {

  }

  @Override public void transactionHistoryEvent(String name, String action) {

  }

  @Override public void printerEvent(String action, String label) {

  }

  @Override public void welcomeScreenEvent(String name) {

  }

  /**
   * Same no-op behaviour as the one-argument overload.
   */
  @Override public void welcomeScreenEvent(String name, @Nullable String label) {

  }

  @Override public void startWelcomeScreenTiming() {

  }

  /**
   * Both strings are ignored, so tipping events are silently dropped.
   */
  @Override public void tippingEvent(String monitoring, String tipsFlow) {

  }
}
