/*
 * Result of the begin operation, adding transaction, acquirer and issuer ids to the shared result
 * fields.
 */
package com.adyen.services.payment;

public class BeginIdealResponse extends AbstractServiceResult
{
	private String transactionId;
	private String acquirerId;
	private String issuerId;

	@Override
	public String toString()
	{
		StringBuilder res = new StringBuilder();
		// Rebuilds the base fields through getters instead of calling super.toString(), so the
		// closing bracket comes after the extra ids.
		res.append(getClass().getSimpleName());
		res.append("[pspReference=").append(getPspReference());
		res.append(",resultCode=").append(getResultCode());
		res.append(",refusalReason=").append(getRefusalReason());
		res.append(",acquirerId=").append(acquirerId);
		res.append(",issuerId=").append(issuerId);
		res.append(",transactionId=").append(transactionId);
		res.append("]");
		
		return res.toString();
	}
}
