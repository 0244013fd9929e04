package com.adyen.library.callbacks;

/**
 * Base of the answers the app's callbacks hand back to the library.
 */
public class GenericCallbackResponse {
}
