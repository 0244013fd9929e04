/*
 * A checked exception that always carries one fixed message, set in its only constructor.
 */
package com.adyen.library.exceptions;

public class EagerConnectionMisuseException extends Exception {

    public EagerConnectionMisuseException() {
        super("Eager connection not enabled");
    }
}
