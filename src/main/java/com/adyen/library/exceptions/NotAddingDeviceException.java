/*
 * A checked exception without a message, so callers catch it by its type alone.
 */
package com.adyen.library.exceptions;

public class NotAddingDeviceException extends Exception {
}
