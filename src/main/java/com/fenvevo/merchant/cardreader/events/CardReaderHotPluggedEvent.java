/*
 * Event about a hot-plug change of the card reader, carrying one fixed flag that getPluggedIn()
 * returns and toString() prints.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;

public class CardReaderHotPluggedEvent extends LocalEvent {

    protected final boolean mPluggedIn;

    public CardReaderHotPluggedEvent(final boolean pluggedIn) {
        mPluggedIn = pluggedIn;
    }

    public boolean getPluggedIn() {
        return mPluggedIn;
    }

    @Override
    public String toString() {
        return "CardReaderHotPluggedEvent{" +
                "mPluggedIn=" + mPluggedIn +
                '}';
    }
}
