/*
 * Modification request that also carries a PosRequestData and appends its fields to the inherited
 * text.
 */
package com.adyen.services.payment;

public class PosCancelOrRefundModificationRequest extends ModificationRequest
{
	private PosRequestData posRequestData;
	
	public PosRequestData getPosRequestData()
	{
		return posRequestData;
	}
	
	public void setPosRequestData(PosRequestData posRequestData)
	{
		this.posRequestData = posRequestData;
	}

	@Override
	public String toString()
	{
		StringBuilder res = new StringBuilder(super.toString());
		// Without that data the text is exactly the superclass's; with it, eight getter values are
		// added in a bracketed block after a comma.
		if (posRequestData != null)
		{
			res.append(",posRequestData[")
				.append("amountAuthorised=").append(posRequestData.getAmountAuthorised())
				.append(",originatorsTransactionReference=").append(posRequestData.getOriginatorsTransactionReference())
				.append(",srcId=").append(posRequestData.getSrcId())
				.append(",tenderReference=").append(posRequestData.getTenderReference())
				.append(",terminalIdentification=").append(posRequestData.getTerminalIdentification())
				.append(",transactionType=").append(posRequestData.getTransactionType())
				.append(",trxRefNum=").append(posRequestData.getTrxRefNum())
				.append(",uniqueTerminalId=").append(posRequestData.getUniqueTerminalId())
				.append("]");
		}
		
		return res.toString();
	}	
}
