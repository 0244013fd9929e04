/*
 * Wraps the card details a reader delivered in an event object that holds them unchanged for later
 * retrieval.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class CardDetailsReceivedEvent extends LocalEvent {

    private final CardReaderDevice.CardInfo mCardDetails;

    public CardDetailsReceivedEvent(final CardReaderDevice.CardInfo cardDetails) {
        // Rejecting null here means getCardDetails() never returns null.
        if (cardDetails == null) {
            throw new NullPointerException("Card details may not be null.");
        }
        mCardDetails = cardDetails;
    }

    public CardReaderDevice.CardInfo getCardDetails() {
        return mCardDetails;
    }

}
