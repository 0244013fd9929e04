package com.fenvevo.readerlib.pinplus.model;

/**
 * A reader message or TLV block that cannot be parsed. Unchecked, as the parsing constructors
 * declare nothing.
 */
public class PinPlusParseErrorException extends RuntimeException {

    public PinPlusParseErrorException(String message) {
        super(message);
    }
}
