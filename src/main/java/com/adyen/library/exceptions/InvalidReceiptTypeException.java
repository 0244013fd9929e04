/*
 * A checked exception whose only constructor sets one fixed message every time.
 */
package com.adyen.library.exceptions;

public class InvalidReceiptTypeException extends Exception {

    public InvalidReceiptTypeException() {
        super("Invalid receipt type");
    }
}
