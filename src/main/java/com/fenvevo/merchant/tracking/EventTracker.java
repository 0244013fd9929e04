/*
 * Declares the tracking contract: string constants for categories and actions, plus methods for
 * generic events, screen views, timings and per-feature events. Only signatures are declared here,
 * so any order between the start, set and end or record timing calls is up to each implementation.
 */
package com.fenvevo.merchant.tracking;

import android.support.annotation.Nullable;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

/**
 * Tracking categories and actions. Keys should be minimalistic, but describe the interaction.
 */

public interface EventTracker {

  /**
   * Interface fields are implicitly public static final. The CATEGORY_ values are meant for the
   * category argument of event; this one uses underscores rather than spaces.
   */
  String CATEGORY_DOUBLE_TRANSACTION = "double_transaction";
  String CATEGORY_TX_HISTORY = "transaction_history";
  String CATEGORY_CHECKOUT = "checkout";
  String CATEGORY_RECEIPT_SCREEN = "receipt_screen";
  /**
   * Unlike its neighbours, this key keeps upper case and a plus sign, so it must be matched
   * exactly.
   */
  String CATEGORY_PIN_PLUS = "PIN+";
  String CATEGORY_WELCOME_SCREEN = "welcome_screen";
  String CATEGORY_DRAWER = "drawer";
  String CATEGORY_COMPATIBILITY = "compatibility";
  String CATEGORY_TIPPING = "tipping";
  String CATEGORY_AFFILIATE = "affiliate";
  String CATEGORY_ACCOUNT = "account";
  String CATEGORY_PRINTER = "printer";

  /**
   * The ACTION_ values are meant for the action argument of event and of the per-feature methods
   * below.
   */
  String ACTION_COMPATIBILITY_BUTTON = "compatibility_button";
  String ACTION_CALCULATE_FEES_BUTTON = "calculate_fees";
  String ACTION_REFUND_VIEW = "refund_view";
  String ACTION_TIPPING_CHECKOUT = "tipping_checkout";
  String ACTION_EMPLOYEES_SECTION = "employees";
  String ACTION_SETTINGS = "settings";
  String ACTION_DETAILS_VIEW = "details_view";
  String ACTION_SUMMARY_VIEW = "summary_view";
  String ACTION_FIRMWARE_NOTIFICATION = "firmware_notification";
  String ACTION_STATE_ITEM = "state_item";
  String ACTION_USER_ABORTED = "user_aborted";

  void startSession(String deviceId);

  void event(String category, String action);

  void event(String category, String action, String label);

  /**
   * The value is a boxed Long, so an implementation may receive null here.
   */
  void event(String category, String action, String label, Long value);

  void endWelcomeScreenTiming(String action);

  void screen(String screenName);

  void startReaderTiming(String name);

  void startReaderTiming(String name, String value);

  void endReaderTiming();

  void endReaderTiming(CardReaderDevice cardReaderDevice);

  void startFullCheckoutTiming();

  void endFullCheckoutTiming(TransactionStatus transactionStatus);

  void startCheckoutReaderTiming();

  void setCardReaderForCheckoutReaderTiming(CardReaderDevice device);

  void endCheckoutReaderTiming();

  void recordCheckoutReaderTiming(TransactionStatus status);

  /**
   * Takes an already measured duration instead of a start and end pair, so the caller does the
   * timing itself.
   */
  void networkTiming(long duration, String name, String category, String label);

  void pinPlusEvent(String name, ConnectionMode mode);

  void pinPlusEvent(String name, ConnectionMode mode, Long value);

  void checkoutEvent(String name, String state, long duration);

  void checkoutEvent(String name, String error);

  void checkoutEvent(String name);

  /**
   * Reports a move from oldState to newState, whether it succeeded and how long it took.
   */
  void speedNegotiationEvent(String name, int oldState, int newState, boolean success,
      long elapsedTime);

  void drawerEvent(String name, String label);

  void receiptScreenEvent(String action);

  void receiptScreenEvent(String action, @Nullable String label);

  void transactionHistoryEvent(String name, String action);

  void printerEvent(String action, String label);

  void compatibilityEvent(String name);

  void compatibilityEvent(String name, @Nullable Long value);

  void welcomeScreenEvent(String name);

  void welcomeScreenEvent(String name, @Nullable String label);

  void startWelcomeScreenTiming();

  void tippingEvent(String monitoring, String tipsFlow);
}
