/*
 * Shared base for reader worker threads that holds the device's listener and routes errors to it.
 * Both sendError forms end in onError with the reader, any responses and the error. Nothing is
 * sent when the listener is null.
 */
package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

/**
 * Worker thread of a reader device; it reports to the device's listener, if any.
 */
public abstract class BaseReaderThread extends Thread {

    protected CardReaderDevice.OnCardReaderListener mCardReaderListener;

    public BaseReaderThread(CardReaderDevice.OnCardReaderListener cardReaderListener) {
        mCardReaderListener = cardReaderListener;
    }

    public void sendError(CardReaderDevice cardReader, ReaderError error) {
        // Passes null responses when the caller has none.
        sendError(cardReader, error, null);
    }

    public void sendError(CardReaderDevice cardReader, ReaderError error, List<ReaderResponse> responses) {
        if (mCardReaderListener != null) {
            mCardReaderListener.onError(cardReader, responses, error);
        }
    }
}
