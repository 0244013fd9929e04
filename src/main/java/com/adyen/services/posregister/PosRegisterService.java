package com.adyen.services.posregister;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.adyen.mvesoap.annotations.SoapVersion;

/**
 * Each operation takes one request and returns one response, exposed as "request" and "response"
 * through WebParam and WebResult. synchronise alone carries a SoapVersion mark, added in version
 * 3. No method declares a checked exception, so failures come back inside the response objects.
 */
@WebService
public interface PosRegisterService {

    /**
     * Identifies the Payment device
     *
     * @param request : See {@link IdentifyPaymentDeviceRequest}
     * @return IdentifyPaymentDeviceResponse
     */
    @WebMethod
    @WebResult(name = "response")
    IdentifyPaymentDeviceResponse identifyPaymentDevice(@WebParam(name = "request") IdentifyPaymentDeviceRequest request);


    /**
     * Creates a new POS tender
     *
     * @param request : See {@link CreateTenderRequest}
     * @return CreateTenderResponse
     */
    @WebMethod
    @WebResult(name = "response")
    CreateTenderResponse createTender(@WebParam(name = "request") CreateTenderRequest request);

    /**
     * Updates an existing POS tender
     *
     * @param request : See {@link UpdateTenderRequest}
     * @return UpdateTenderResponse
     */
    @WebMethod
    @WebResult(name = "response")
    UpdateTenderResponse updateTender(@WebParam(name = "request") UpdateTenderRequest request);

    /**
     * Status of a POS tender
     *
     * @param request : See {@link StatusTenderRequest}
     * @return StatusTenderResponse
     */
    @WebMethod
    @WebResult(name = "response")
    StatusTenderResponse statusTender(@WebParam(name = "request") StatusTenderRequest request);

    /**
     * Synchronises the payment device.
     *
     * @param request : See {@link SynchroniseRequest}
     * @return SynchroniseResponse
     */
    @WebMethod
    @WebResult(name = "response")
    @SoapVersion(addedInVersion = 3)
    SynchroniseResponse synchronise(@WebParam(name = "request") SynchroniseRequest request);

    /**
     * Prints a receipt on the terminal.
     *
     * @param request : See {@link PrintReceiptRequest}
     * @return PrintReceiptResponse
     */
    @WebMethod
    @WebResult(name = "response")
    PrintReceiptResponse printReceipt(@WebParam(name = "request") PrintReceiptRequest request);

}
