/*
 * A checked exception whose only constructor sets one fixed message, with no detail added.
 */
package com.adyen.library.exceptions;

public class InvalidRequestException extends Exception {

    public InvalidRequestException() {
        super("Invalid request");
    }
}
