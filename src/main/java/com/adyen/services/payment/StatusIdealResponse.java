package com.adyen.services.payment;

/**
 * Status result that adds transaction, acquirer and issuer ids and a transaction status to the
 * shared result fields.
 */
public class StatusIdealResponse extends AbstractServiceResult
{
	private String transactionId;
	private String acquirerId;
	private String transactionStatus;
	private String issuerId;

	@Override
	public String toString()
	{
		// Prints only these four fields; pspReference, resultCode and refusalReason are left out.
		StringBuilder res = new StringBuilder();
		res.append(getClass().getSimpleName());
		res.append("[transactionId=").append(transactionId);
		res.append(",acquirerId=").append(acquirerId);
		res.append(",issuerId=").append(issuerId);
		res.append(",transactionStatus=").append(transactionStatus);
		res.append("]");
		
		return res.toString();
	}
}
