/*
 * Base for service responses, carrying pspReference, result code, refusal reason and a string map,
 * which subclasses extend with their own fields.
 */
package com.adyen.services.payment;

import java.util.Map;

public abstract class AbstractServiceResult
{
	private String refusalReason;
	private String pspReference;
    private String resultCode;
    private Map<String, String> additionalData;
	
	public String getRefusalReason()
	{
		return refusalReason;
	}
	
	public void setRefusalReason(String refusalReason)
	{
		this.refusalReason = refusalReason;
	}
	
	public String getPspReference()
	{
		return pspReference;
	}
	
	public void setPspReference(String pspReference)
	{
		this.pspReference = pspReference;
	}
	
	public String getResultCode()
	{
		return resultCode;
	}
	
	public void setResultCode(String resultCode)
	{
		this.resultCode = resultCode;
	}

	public void setAdditionalData(Map<String, String> additionalData)
	{
		this.additionalData = additionalData;
	}

	@Override
	public String toString()
	{
		// Uses the runtime class name as label and leaves additionalData out; subclasses that
		// override this must print these fields themselves if they want them.
		StringBuilder r = new StringBuilder();
		r.append(getClass().getSimpleName());
		r.append("[pspReference=").append(pspReference);
		r.append(",resultCode=").append(resultCode);
		r.append(",refusalReason=").append(refusalReason);
		r.append("]");
		
		return r.toString();
	}
}
