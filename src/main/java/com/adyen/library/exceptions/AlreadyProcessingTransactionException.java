package com.adyen.library.exceptions;

public class AlreadyProcessingTransactionException extends Exception {

    public AlreadyProcessingTransactionException() {
        super("Already processing a transaction");
    }
}
