/*
 * Checked exception raised by JsonHelper parsing, keeping the underlying cause.
 */
package com.fenvevo.merchant.Network.json;

public class JsonParsingException extends Exception {

    public JsonParsingException(String message, Exception cause) {
        super(message, cause);
    }
}
