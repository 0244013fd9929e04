/*
 * A checked exception that carries one fixed message, set by its only constructor.
 */
package com.adyen.library.exceptions;

public class AppNotRegisteredException extends Exception {

    public AppNotRegisteredException() {
        super("App not registered");
    }
}
