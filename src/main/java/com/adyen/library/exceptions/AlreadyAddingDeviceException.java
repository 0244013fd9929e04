package com.adyen.library.exceptions;

public class AlreadyAddingDeviceException extends Exception {

    public AlreadyAddingDeviceException() {
        super("Already adding a device");
    }
}
