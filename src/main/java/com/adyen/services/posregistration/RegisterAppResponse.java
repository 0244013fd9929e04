/*
 * Response to an app registration. It carries a status, registration id, warnings, payment
 * methods, features and app version, plus error fields. fillError sets status to Failed and
 * records the error enum's name and the message together. The class has no setters for errorCode
 * and errorMessage, so fillError is the only writer of those two fields.
 */
package com.adyen.services.posregistration;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.SoapVersion;

/**
 * 
 * Register App response
 *
 */
public class RegisterAppResponse implements RegisterResponse {

    private List<String> warnings;
    private List<PosPaymentMethod> paymentMethods;
    /**
     * Annotated as added in SOAP interface version 3. Apart from appVersion (version 2), no other
     * field here carries this marker.
     */
    @SoapVersion(addedInVersion = 3)
    private List<String> features;
    
    /**
     * Status is the only field declared as a required XML element, so a response needs it set in
     * every case, including failures.
     */
    @XmlElement(required = true)
    private RegisterAppStatus status;
    private String registrationId;
    private String errorCode;
    private String errorMessage;
    @SoapVersion(addedInVersion = 2)
    private String appVersion;

    public List<String> getWarnings() {
	return this.warnings;
    }

    public void setWarnings(final List<String> warnings) {
	this.warnings = warnings;
    }

    public List<PosPaymentMethod> getPaymentMethods() {
	return this.paymentMethods;
    }

    public void setPaymentMethods(final List<PosPaymentMethod> paymentMethods) {
	this.paymentMethods = paymentMethods;
    }

    public RegisterAppStatus getStatus() {
	return this.status;
    }

    public void setStatus(final RegisterAppStatus status) {
	this.status = status;
    }

    public String getRegistrationId() {
	return this.registrationId;
    }

    public void setRegistrationId(final String registrationId) {
	this.registrationId = registrationId;
    }

    public String getAppVersion() {
    	return this.appVersion;
    }

	public void setAppVersion(final String appVersion) {
		this.appVersion = appVersion;
	}

    public String getErrorMessage() {
	return this.errorMessage;
    }

    public String getErrorCode() {
	return this.errorCode;
    }
    
    @Override
    public void fillError(final ErrorCodes error, final String message) {
	// All three fields are written together. A failed response therefore always has the constant
	// name of the ErrorCodes value as its code, for example the name of the enum constant passed
	// in.
	this.status = RegisterAppStatus.Failed;
	this.errorCode = error.name();
	this.errorMessage = message;
    }

    /**
     * @return the features
     */
    public List<String> getFeatures() {
        return features;
    }

    /**
     * @param features the features to set
     */
    public void setFeatures(final List<String> features) {
        this.features = features;
    }
    
    /**
     * fillError only ever sets Failed. AlreadyRegistered and Registered reach a response only
     * through setStatus.
     */
    public enum RegisterAppStatus {
	Failed, AlreadyRegistered, Registered
    }
}
