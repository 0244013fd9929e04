/*
 * Bean of eight String fields with no checks; even the authorised amount is stored as text. Four
 * fields have getters only and nothing in this class assigns them: srcId, tenderReference,
 * terminalIdentification and uniqueTerminalId. They therefore read as null on any instance built
 * here.
 */
package com.adyen.services.payment;

/**
 * Point-of-sale details sent with a cancel or refund. Fields without a setter are sent empty.
 */
public class PosRequestData
{
	/**
	 * Stored as given text; any number formatting is left to the caller.
	 */
	private String amountAuthorised;
	private String originatorsTransactionReference;
	private String srcId;
	private String tenderReference;
	private String terminalIdentification;
	private String transactionType;
	private String trxRefNum;
	private String uniqueTerminalId;

	public String getAmountAuthorised()
	{
		return amountAuthorised;
	}

	public void setAmountAuthorised(String amountAuthorised)
	{
		this.amountAuthorised = amountAuthorised;
	}

	public String getOriginatorsTransactionReference()
	{
		return originatorsTransactionReference;
	}

	public void setOriginatorsTransactionReference(String originatorsTransactionReference)
	{
		this.originatorsTransactionReference = originatorsTransactionReference;
	}

	public String getSrcId()
	{
		return srcId;
	}

	public String getTenderReference()
	{
		return tenderReference;
	}

	public String getTerminalIdentification()
	{
		return terminalIdentification;
	}

	public String getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(String transactionType)
	{
		this.transactionType = transactionType;
	}

	public String getTrxRefNum()
	{
		return trxRefNum;
	}

	public void setTrxRefNum(String trxRefNum)
	{
		this.trxRefNum = trxRefNum;
	}

	public String getUniqueTerminalId()
	{
		return uniqueTerminalId;
	}
}
