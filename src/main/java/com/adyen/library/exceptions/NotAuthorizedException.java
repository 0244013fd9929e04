/*
 * A checked exception whose only constructor sets one fixed message every time.
 */
package com.adyen.library.exceptions;

public class NotAuthorizedException extends Exception {

    public NotAuthorizedException() {
        super("Not authorized");
    }
}
