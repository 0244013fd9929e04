package com.adyen.library.exceptions;

public class DeviceAlreadyAddedException extends Exception {

    public DeviceAlreadyAddedException() {
        super("Device already added");
    }
}
