/*
 * JAX-WS endpoint that returns, for a merchant code, two sets of variants: those to display and
 * the loyalty ones, each as a set of Objects.
 */
package com.adyen.services.payment;

import com.adyen.services.common.ServiceException;

import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService
public interface PaymentSelectionService
{
	
	@WebMethod
	@WebResult(name = "displayableVariants")
	public Set<Object> getDisplayableVariants(@WebParam(name="merchantCode") String merchantCode) throws ServiceException;
	
	/**
	 * The result element is named royaltyVariants, and that is the name clients see in the
	 * response.
	 */
	@WebMethod
	@WebResult(name = "royaltyVariants")
	public Set<Object> getLoyaltyVariants(@WebParam(name="merchantCode") String merchantCode) throws ServiceException;
}
