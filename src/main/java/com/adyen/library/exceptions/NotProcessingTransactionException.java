/*
 * A checked exception that always carries one fixed message, set by its only constructor.
 */
package com.adyen.library.exceptions;

public class NotProcessingTransactionException extends Exception {

    public NotProcessingTransactionException() {
        super("Not processing a transaction");
    }
}
