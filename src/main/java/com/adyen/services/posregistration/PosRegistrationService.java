/*
 * Two operations, registerApp and registerDevice, each take an element named request and return
 * one named response. registerApp takes the RegisterRequest interface type, while registerDevice
 * takes its own RegisterDeviceRequest class.
 */
package com.adyen.services.posregistration;

import com.adyen.services.common.ServiceException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Registration service for apps and terminals; the library calls its operations by name.
 */
@WebService
public interface PosRegistrationService {

    @WebMethod
    @WebResult(name = "response")
    public RegisterAppResponse registerApp(@WebParam(name = "request") final RegisterRequest request) throws ServiceException;

    @WebMethod
    @WebResult(name = "response")
    public RegisterDeviceResponse registerDevice(@WebParam(name = "request") final RegisterDeviceRequest request) throws ServiceException;
}
