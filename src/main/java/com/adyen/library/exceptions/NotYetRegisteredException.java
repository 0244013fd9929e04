/*
 * A checked exception whose only constructor sets one fixed message, with no detail added.
 */
package com.adyen.library.exceptions;

public class NotYetRegisteredException extends Exception {

    public NotYetRegisteredException() {
        super("Library not yet registered");
    }
}
