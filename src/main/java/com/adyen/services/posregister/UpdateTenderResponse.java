/*
 * Reports the result of a tender update: the tender and request references, an UpdateAccepted or
 * UpdateFailed code and the seconds until the next status poll. Only tenderReference and
 * resultCode have getters. requestReference and nextPollSeconds reach readers only through the
 * text that summarise returns.
 */
package com.adyen.services.posregister;

public class UpdateTenderResponse {
    private long nextPollSeconds;
    private String tenderReference;
    private String requestReference;
    private UpdateResultCodes resultCode;

    public void setNextPollSeconds(long nextPollSeconds) {
        this.nextPollSeconds = nextPollSeconds;
    }

    public String getTenderReference() {
        return tenderReference;
    }

    public void setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
    }

    public void setRequestReference(String requestReference) {
        this.requestReference = requestReference;
    }

    public UpdateResultCodes getResultCode() {
        return resultCode;
    }

    public void setResultCode(UpdateResultCodes resultCode) {
        this.resultCode = resultCode;
    }
    
    /**
     * Builds each line first and then appends them in a fixed order after the heading. Unset
     * references and result code print as null, and an unset poll interval prints as 0.
     */
    public String summarise() {
        final String tenderReferenceLine = "Tender Reference               : " + tenderReference + "\n";
        final String requestReferenceLine = "Request Reference              : " + requestReference + "\n";
        final String resultCodeLine = "Result Code                    : " + resultCode + "\n";
        final String nextPollSecondsLine = "Next Tender Status Poll Seconds: " + nextPollSeconds + "\n";
        
        StringBuilder sb = new StringBuilder() 
        	.append("\n\nUpdateTenderResponse\n")
        	.append("--------------------\n")
        	.append(tenderReferenceLine)
			.append(requestReferenceLine)
			.append(resultCodeLine)
        	.append(nextPollSecondsLine);
								
        return sb.toString();
    }
    
}
