/*
 * ReaderResponseEvent subtype carrying a ReaderResponse, told apart from its siblings only by
 * type.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

public class EchoResultEvent extends ReaderResponseEvent {

    public EchoResultEvent(ReaderResponse response) {
        super(response);
    }
}
