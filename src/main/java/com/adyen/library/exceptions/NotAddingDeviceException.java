package com.adyen.library.exceptions;

public class NotAddingDeviceException extends Exception {

    public NotAddingDeviceException() {
        super("Not adding a device");
    }
}
