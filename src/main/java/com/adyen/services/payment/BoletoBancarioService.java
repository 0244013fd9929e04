/*
 * JAX-WS endpoint with one operation that turns a request into a response or throws
 * ServiceException; @MTOM enables optimized binary transfer for its SOAP messages.
 */
package com.adyen.services.payment;

import com.adyen.services.common.ServiceException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.soap.MTOM;

@WebService
@MTOM
public interface BoletoBancarioService
{
	@WebMethod
	@WebResult(name = "response")
	public BoletoBancarioResponse generateBoletoBancario(@WebParam(name = "request") final BoletoBancarioRequest request)
			throws ServiceException;
}
