package com.adyen.library.callbacks;

/**
 * Base of the requests the library passes to the app's callbacks during a transaction.
 */
public class GenericCallbackRequest {
}
