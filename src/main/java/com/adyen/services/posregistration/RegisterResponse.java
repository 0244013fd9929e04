package com.adyen.services.posregistration;

/** An answer of the registration service; an error marks it failed. */
public interface RegisterResponse {

    void fillError(ErrorCodes error, String message);
}
