package com.fenvevo.merchant.ui.Fragments;

import android.content.DialogInterface;

import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

/**
 * UI operations used while reading a card.
 */
public interface ReadCardUI {
    /**
     * Initializes the read card button.
     */
    void initReadCardButton();

    /**
     * Refreshes the card related UI.
     */
    void updateCardUi();

    /**
     * Shows a dialog warning about a possible double transaction.
     *
     * @param cardScheme the card scheme
     * @param cardInfo   information about the card
     */
    void showDoubleTransactionDialog(CardScheme cardScheme, CardReaderDevice.CardInfo cardInfo);

    /**
     * Hides or shows the PinPlus setup button
     *
     * @param show whether the button is shown
     */
    void showPinPlusSetupButton(boolean show);

    /**
     * Starts the PinPlus setup.
     *
     * @param mode the connection mode to connect via
     */
    void startPinPlusSetup(ConnectionMode mode);

    void promptForBluetooth();

    /**
     * The caller supplies both listeners, so the caller decides what confirming or declining does.
     */
    void showConfirmCancelPayment(DialogInterface.OnClickListener onYes,
                                  DialogInterface.OnClickListener onNo);

    /**
     * Displays a warning if the card which was read is not supported.
     *
     * @param response the notification describing the unsupported card.
     */
    void handleUnsupportedCard(Notification response);

    /**
     * Handles a card that could not be read.
     */
    void handleUnreadableCard();

    /**
     * Handles displaying a warning when the read card is expired.
     */
    void handleExpiredCard();

    /**
     * Handles the case when an unsupported card reader is attached.
     */
    void handleUnsupportedDevice(CardReaderDevice attachedDevice);

    void showTxCancelInProgressInstructions();

    void showTxCancelPowerOffInstructions();

    void onEmvCheckoutStarted();

}
