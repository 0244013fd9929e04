/*
 * A checked exception with no message text, so its type alone identifies it.
 */
package com.adyen.library.exceptions;

public class AlreadyRegisteringAppException extends Exception {
}
