/*
 * Reports a card reader failure as an event carrying three values fixed at construction: the
 * ReaderError, whether the reader was connected, and an optional list of ReaderResponse objects.
 * Each value has its own getter.
 */
package com.fenvevo.merchant.cardreader.events;

import android.support.annotation.Nullable;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class CardReaderErrorEvent extends LocalEvent {

    protected final boolean mConnected;
    protected final ReaderError mReaderError;
    private final List<ReaderResponse> mReaderResponses;


    public CardReaderErrorEvent(final ReaderError readerError,
                                final boolean connected,
                                final @Nullable List<ReaderResponse> readerResponses) {
        mConnected = connected;
        mReaderError = readerError;

        if (readerResponses != null) {
            final StringBuilder sb = new StringBuilder("CardReaderErrorEvent: ");
            sb.append("data.size(): ");
            sb.append(readerResponses.size());
        }
        // The list reference is stored as given, so it may be null and getReaderResponses() can
        // return null.
        mReaderResponses = readerResponses;
    }

    public boolean getConnected() {
        return mConnected;
    }

    public ReaderError getReaderError() {
        return mReaderError;
    }

    public List<ReaderResponse> getReaderResponses(){
        return mReaderResponses;
    }

    /**
     * The response list is left out, so two events that differ only in their responses print the
     * same text.
     */
    @Override
    public String toString() {
        return "CardReaderErrorEvent{" +
                "mConnected=" + mConnected +
                ", mReaderError=" + mReaderError +
                '}';
    }
}
