/*
 * Both operations take the same request type and return a ModificationResult. The WebParam and
 * WebResult names, modificationRequest and modificationResult, fix the element names. Renaming the
 * Java parameters leaves those names unchanged, but editing the annotations changes them.
 */
package com.adyen.services.payment;

import com.adyen.services.common.ServiceException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Point-of-sale modification service; the library calls its operations by name.
 */
@WebService
public interface PosService
{
	@WebMethod
	@WebResult(name = "modificationResult")
	public ModificationResult cancelOrRefund(@WebParam(name = "modificationRequest") final PosCancelOrRefundModificationRequest request)
			throws ServiceException;

	/**
	 * Same request and result types as cancelOrRefund; only the operation name differs.
	 */
	@WebMethod
	@WebResult(name = "modificationResult")
	public ModificationResult scheduleRefund(@WebParam(name = "modificationRequest") final PosCancelOrRefundModificationRequest request)
			throws ServiceException;
}
