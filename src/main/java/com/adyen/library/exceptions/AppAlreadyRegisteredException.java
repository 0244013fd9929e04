/*
 * A checked exception without a message text; only its type is informative.
 */
package com.adyen.library.exceptions;

public class AppAlreadyRegisteredException extends Exception {
}
