package com.fenvevo.merchant.Network.json;

/**
 * Thrown for null JSON input.
 */
public class GsonParsingNullException extends Exception {

    public GsonParsingNullException() {
        super("JSON input is null");
    }
}
