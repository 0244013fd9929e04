/*
 * Response to a device registration, holding a status, an optional message and error fields.
 * fillError marks it Failed and stores the ErrorCodes name along with the message.
 */
package com.adyen.services.posregistration;

import javax.xml.bind.annotation.XmlElement;

/**
 * 
 * Register Device response
 *
 */
public class RegisterDeviceResponse implements RegisterResponse {

    @XmlElement(required = true)
    private RegisterDeviceStatus status;
    private String errorCode;
    private String errorMessage;
    /**
     * Has a getter but no setter here. errorCode and errorMessage are written only by fillError
     * and have no getters.
     */
    private String message;

    public RegisterDeviceStatus getStatus() {
	return this.status;
    }

    public void setStatus(final RegisterDeviceStatus status) {
	this.status = status;
    }

    public String getMessage() {
	return this.message;
    }

    @Override
    public void fillError(final ErrorCodes error, final String message) {
	this.status = RegisterDeviceStatus.Failed;
	this.errorCode = error.name();
	this.errorMessage = message;
    }

    public enum RegisterDeviceStatus {
	Failed, AlreadyRegistered, Registered
    }

}
