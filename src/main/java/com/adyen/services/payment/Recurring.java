/*
 * Bean pairing a contract text with a recurring detail name, both unchecked. toString prints them
 * as "contract=…,recurringDetailName=…", with null shown as "null".
 */
package com.adyen.services.payment;

/**
 * Recurring contract of a payment.
 */
public class Recurring
{
	private String contract;
	private String recurringDetailName;

	public String getContract()
	{
		return contract;
	}

	public void setContract(String contract)
	{
		this.contract = contract;
	}

	public String getRecurringDetailName()
	{
		return recurringDetailName;
	}

	public void setRecurringDetailName(String recurringDetailName)
	{
		this.recurringDetailName = recurringDetailName;
	}

	@Override
	public String toString()
	{
		return "contract=" + contract + ",recurringDetailName=" + recurringDetailName;
	}
}
