/*
 * Carries the list of ReaderResponse objects a card reader produced, passing it from the
 * constructor to the getter by reference.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class CardReaderResponseEvent extends LocalEvent {

    protected final List<ReaderResponse> mReaderResponses;

    public CardReaderResponseEvent(List<ReaderResponse> data){
        StringBuilder sb = new StringBuilder("CardReaderResponseEvent: ");

        if (data != null) {
            sb.append("data.size(): ");
            sb.append(data.size());
        }
        // Null is accepted and stored, so getReaderResponses() may return null.
        mReaderResponses = data;

    }

    public List<ReaderResponse> getReaderResponses(){
        return mReaderResponses;
    }

}
