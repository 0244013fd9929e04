/*
 * A checked exception with no message of its own, so only its type tells the case.
 */
package com.adyen.library.exceptions;

public class AlreadyAddingDeviceException extends Exception {
}
