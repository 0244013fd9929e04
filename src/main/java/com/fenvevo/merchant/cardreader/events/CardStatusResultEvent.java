/*
 * Passes a ReaderResponse to ReaderResponseEvent; only the subclass type sets it apart.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

public class CardStatusResultEvent extends ReaderResponseEvent {

    public CardStatusResultEvent(ReaderResponse response) {
        super(response);
    }
}
