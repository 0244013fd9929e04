/*
 * JAX-WS endpoint with three operations: fetching an issuer list, starting a payment and reading
 * its status, each able to throw ServiceException.
 */
package com.adyen.services.payment;

import com.adyen.services.common.ServiceException;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService
public interface IdealService
{
	/**
	 * Entries are typed as Object, so callers must cast them.
	 */
	@WebMethod
	@WebResult(name = "idealIssuerList")
	public List<Object> retrieveIdealIssuerList() throws ServiceException;
	
	@WebMethod
	@WebResult(name = "response")
	public BeginIdealResponse beginIdealPayment(@WebParam(name="request") BeginIdealRequest request) throws ServiceException;
	
	@WebMethod
	@WebResult(name = "response")
	public StatusIdealResponse retrieveStatusIdealPayment(@WebParam(name="request") StatusIdealRequest request) throws ServiceException;
}
