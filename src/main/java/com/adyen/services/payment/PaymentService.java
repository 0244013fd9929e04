/*
 * JAX-WS endpoint for the payment lifecycle: authorise, authorise3d and referral authorisation,
 * fraud, balance and address checks, capture, cancel, refund and cancelOrRefund, direct debit and
 * fund transfer. Card-style calls share PaymentRequest and PaymentResult, while the modifications
 * take a ModificationRequest and return a ModificationResult. Every operation can throw
 * ServiceException.
 */
package com.adyen.services.payment;

import com.adyen.services.common.ServiceException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.adyen.mvesoap.annotations.HideInWSDL;

@WebService
public interface PaymentService
{
	@WebMethod
	@WebResult(name = "response")
	@HideInWSDL
	public AddressCheckResult addressCheck(@WebParam(name = "request") final AddressCheckRequest request) throws ServiceException;
	@WebMethod
	@WebResult(name = "paymentResult")
	public PaymentResult authorise(@WebParam(name = "paymentRequest") final PaymentRequest request) throws ServiceException;
	@WebMethod
	@WebResult(name = "paymentResult")
	public PaymentResult authorise3d(@WebParam(name = "paymentRequest3d") final PaymentRequest3d request)
	throws ServiceException;
	@WebMethod
	@WebResult(name = "authoriseReferralResult")
	public ModificationResult authoriseReferral(@WebParam(name = "modificationRequest") final ModificationRequest request)
	throws ServiceException;
	@WebMethod
	@WebResult(name = "response")
	public BalanceCheckResult balanceCheck(@WebParam(name = "request") final BalanceCheckRequest request)
	throws ServiceException;
	@WebMethod
	@WebResult(name = "cancelResult")
	public ModificationResult cancel(@WebParam(name = "modificationRequest") final ModificationRequest request)
	throws ServiceException;
	@WebMethod
	@WebResult(name = "cancelOrRefundResult")
	public ModificationResult cancelOrRefund(@WebParam(name = "modificationRequest") final ModificationRequest request)
	throws ServiceException;
	@WebMethod
	@WebResult(name = "captureResult")
	public ModificationResult capture(@WebParam(name = "modificationRequest") final ModificationRequest request)
	throws ServiceException;
	/**
	 * Takes the same request and result types as authorise, so one PaymentRequest can be sent to
	 * either.
	 */
	@WebMethod
	@WebResult(name = "paymentResult")
	public PaymentResult checkFraud(@WebParam(name = "paymentRequest") final PaymentRequest request) throws ServiceException;
	@WebMethod
	@WebResult(name = "response")
	public DirectDebitResponse directdebit(@WebParam(name = "request") final DirectDebitRequest request) throws ServiceException;
	@WebMethod
	@WebResult(name = "result")
	public FundTransferResult fundTransfer(@WebParam(name = "request") final FundTransferRequest request) throws ServiceException;
	@WebMethod
	@WebResult(name = "refundResult")
	public ModificationResult refund(@WebParam(name = "modificationRequest") final ModificationRequest request) throws ServiceException;
	/**
	 * Unlike refund, this takes a full PaymentRequest and returns a PaymentResult.
	 */
	@WebMethod
	@WebResult(name = "result")
	public PaymentResult refundWithData(@WebParam(name = "request") final PaymentRequest request) throws ServiceException;
}
