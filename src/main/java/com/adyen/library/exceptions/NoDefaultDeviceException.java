/*
 * A checked exception that always carries one fixed message, set in its only constructor.
 */
package com.adyen.library.exceptions;

public class NoDefaultDeviceException extends Exception {

    public NoDefaultDeviceException() {
        super("No default device");
    }
}
