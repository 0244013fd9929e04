package com.fenvevo.readerlib.pinplus;

/**
 * The reader did not answer properly after every allowed resend and NACK.
 */
public class CommunicationFailedException extends Exception {

    public CommunicationFailedException(String message) {
        super(message);
    }
}
