/*
 * Lets the app answer a request for additional data with its own response.
 */
package com.adyen.library.callbacks;

public interface AdditionalDataListener {

    AdditionalDataResponse onAdditionalDataRequested(AdditionalDataRequest additionalDataRequest);
}
