/*
 * Checked exception for a rejected transaction request; the no-argument constructor uses the
 * message "Invalid transaction request".
 */
package com.adyen.library.exceptions;

public class InvalidTransactionRequestException extends Exception {

    public InvalidTransactionRequestException() {
        super("Invalid transaction request");
    }

    public InvalidTransactionRequestException(String s) {
        super(s);
    }
}
