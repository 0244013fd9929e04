/*
 * A checked exception that always carries one fixed message, set in its only constructor.
 */
package com.adyen.library.exceptions;

public class AlreadyRegisteredException extends Exception {

    public AlreadyRegisteredException() {
        super("Already registered");
    }
}
