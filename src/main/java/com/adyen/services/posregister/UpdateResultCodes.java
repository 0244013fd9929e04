/*
 * Gives the two outcomes of a tender update, accepted or failed, carried by UpdateTenderResponse.
 */
package com.adyen.services.posregister;

public enum UpdateResultCodes {
    UpdateAccepted,
    UpdateFailed,
}
