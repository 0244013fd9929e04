package com.adyen.services.posregistration;

/** A request to the registration service, made for one app. */
public interface RegisterRequest {

    String getAppId();
}
