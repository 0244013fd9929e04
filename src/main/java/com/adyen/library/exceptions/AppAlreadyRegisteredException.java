package com.adyen.library.exceptions;

public class AppAlreadyRegisteredException extends Exception {

    public AppAlreadyRegisteredException() {
        super("App already registered");
    }
}
