/*
 * Lists the two attendant action results, Approved and Declined.
 */
package com.adyen.services.posregister;

public enum AttendantActionResultCodes {
    Approved,
    Declined
}
