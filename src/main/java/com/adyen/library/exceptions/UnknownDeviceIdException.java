/*
 * Checked exception carrying the fixed message "Unknown device id" and no cause.
 */
package com.adyen.library.exceptions;

public class UnknownDeviceIdException extends Exception {

    public UnknownDeviceIdException() {
        super("Unknown device id");
    }
}
