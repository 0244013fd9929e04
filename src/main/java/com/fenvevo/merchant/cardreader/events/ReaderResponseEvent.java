/*
 * Package-private abstract base for events whose payload is one ReaderResponse. Subclasses pass
 * the response to this constructor and inherit getReaderResponse() and toString(). The stored
 * response may be null.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.model.ReaderResponse;

abstract class ReaderResponseEvent extends LocalEvent {

    protected final ReaderResponse mResponse;

    public ReaderResponseEvent(ReaderResponse response) {
        mResponse = response;
        // A null response is accepted here, unlike in ProtectedModeEnteredEvent, because
        // getBase64String() is only reached in the non-null branch.
        if (mResponse == null)
            new StringBuilder()
                    .append(this.getClass().getName())
                    .append(" - No ReaderResponse Received")
                    .toString();
        else
            new StringBuilder()
                    .append(this.getClass().getName())
                    .append(" - ReaderResponse ")
                    .append(response.getBase64String())
                    .toString();
    }

    public ReaderResponse getReaderResponse(){
        new StringBuilder()
                .append(this.getClass().getName())
                .append("returning ReaderResponse")
                .append(mResponse)
                .toString();
        return mResponse;
    }

    /**
     * The printed name is always ReaderResponseEvent, so subclass instances print under this name
     * unless they override toString().
     */
    @Override
    public String toString() {
        return "ReaderResponseEvent{" +
                "mResponse=" + mResponse +
                '}';
    }
}
