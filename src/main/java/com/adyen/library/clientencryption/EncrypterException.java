/*
 * Checked exception that carries a message together with its underlying cause.
 */
package com.adyen.library.clientencryption;

public class EncrypterException extends Exception {

	public EncrypterException(String message, Throwable e) {
        super(message, e);
    }

}
