/*
 * Holds the outcome of waiting for a card in one of two forms: an Integer processing result or a
 * ReaderResponse. Each constructor sets its own value and forces the other field to null. At most
 * one of the two getters returns non-null, and a subscriber can tell which form arrived by
 * checking which one that is.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.model.ReaderResponse;

public class WaitForCardResultEvent extends LocalEvent {

    protected final Integer mDatecsProcessingResult;
    protected final ReaderResponse mPinPlusReaderResponse;

    public WaitForCardResultEvent(Integer processingResult){

        if (processingResult != null) {
            final StringBuilder sb = new StringBuilder("WaitForCardResultEvent: ");
            sb.append("mProcessingResult: ");
            sb.append(processingResult);
        }
        mDatecsProcessingResult = processingResult;
        mPinPlusReaderResponse = null;

    }

    /**
     * Passing null here leaves both fields null, the same state as passing a null Integer to the
     * other constructor.
     */
    public WaitForCardResultEvent(ReaderResponse pinPlusReaderResponse){
        mPinPlusReaderResponse = pinPlusReaderResponse;
        mDatecsProcessingResult = null;
    }

    public Integer getDatecsProcessingResult(){
        final StringBuilder sb = new StringBuilder("getReaderResponse() called: ");
        sb.append("mProcessingResult: ");
        sb.append(mDatecsProcessingResult);
        return mDatecsProcessingResult;
    }

    public ReaderResponse getPinPlusReaderResponse(){
        return mPinPlusReaderResponse;
    }

    @Override
    public String toString() {
        return "WaitForCardResultEvent{" +
                "mDatecsProcessingResult=" + mDatecsProcessingResult +
                ", mPinPlusReaderResponse=" + mPinPlusReaderResponse +
                '}';
    }
}
