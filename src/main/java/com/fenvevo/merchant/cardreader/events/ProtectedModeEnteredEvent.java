/*
 * Carries the single ReaderResponse that comes with entering protected mode.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.model.ReaderResponse;

public class ProtectedModeEnteredEvent extends LocalEvent {

    private final ReaderResponse mReaderResponse;

    public ProtectedModeEnteredEvent(ReaderResponse readerResponse) {
        StringBuilder sb = new StringBuilder("ProtectedModeEnteredEvent: ");

        sb.append("       data: ");
        // getBase64String() is called on the argument here, so a null response throws
        // NullPointerException during construction.
        sb.append(readerResponse.getBase64String());

        mReaderResponse = readerResponse;
    }

    public ReaderResponse getReaderResponse(){
        return mReaderResponse;
    }

}
