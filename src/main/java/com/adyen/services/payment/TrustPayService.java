package com.adyen.services.payment;

import com.adyen.services.common.ServiceException;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * The CNT name is both the Java parameter and the SOAP parameter name, so renaming one without the
 * other changes the contract.
 */
@WebService
public interface TrustPayService {

    /**
     * TrustPay endpoint
     *
     * @param CNT Country code for bank list
     * @return List of banks specific to country code
     */
    @WebMethod
    @WebResult(name = "bankList")
    List<Object> retrieveBankList(@WebParam(name = "CNT") String CNT) throws ServiceException;
}
