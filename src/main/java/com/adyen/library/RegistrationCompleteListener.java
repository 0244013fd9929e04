package com.adyen.library;

/**
 * Told the outcome of registering the app with the payment provider.
 */
public interface RegistrationCompleteListener {

    public enum CompletedStatus {
        OK,
        ERROR,
        ERROR_NONETWORK,
        ERROR_NOROUTE,
        ERROR_BADCREDENTIALS
    }

    void onRegistrationComplete(CompletedStatus completedStatus, AppInfo appInfo, String message);
}
