package com.adyen.library.exceptions;

public class AlreadyRegisteringAppException extends Exception {

    public AlreadyRegisteringAppException() {
        super("Already registering the app");
    }
}
