/*
 * Carries the result of creating a tender: a tender reference, a status held in two parallel
 * enums, an error code and message, a result code and a poll interval. The Status field, tagged
 * removedInVersion 6, can only be set through setStatus, which also fills the CreateStatus field,
 * tagged addedInVersion 6, with the same-named constant so both stay in step. describe renders all
 * of it as a text block for logs.
 */
package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.SoapVersion;

public class CreateTenderResponse {

    private String tenderReference;

    @SoapVersion(removedInVersion = 6)
    private Status status;


    @SoapVersion(addedInVersion = 6)
    private CreateStatus createStatus;


    private String errorCode;

    private String errorMessage;

    private long nextTenderStatusPollSeconds;

    @SoapVersion(addedInVersion = 3)
    private PosResultCode resultCode;

    public String getTenderReference() {
        return tenderReference;
    }

    public void setTenderReference(String value) {
        this.tenderReference = value;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Maps each Status constant to the CreateStatus of the same name, e.g. Error gives
     * CreateStatus.Error. status must be non-null: switching on a null enum throws
     * NullPointerException, after status itself has already been set to null.
     */
    private void applyStatus(Status status) {
        this.status = status;

        switch (status) {
            case Created:
                this.createStatus = CreateStatus.Created;
                break;
            case Error:
                this.createStatus = CreateStatus.Error;
                break;
            default:
                break;
        }

    }

    public void setStatus(Status status) {
        applyStatus(status);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String value) {
        this.errorCode = value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    public void setNextTenderStatusPollSeconds(long value) {
        this.nextTenderStatusPollSeconds = value;
    }

    public void setResultCode(PosResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public enum Status {
        Created,
        Error
    }


    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nCreateTenderResponse\n");
        sb.append("--------------------\n");
        sb.append("Tender Reference               : " + tenderReference + "\n");
        sb.append("Status                         : " + status + "\n");
        sb.append("CreateStatus                   : " + createStatus + "\n");

        // Compares constant names, so the error lines appear when either enum holds Error; after
        // setStatus(Status.Error) both do.
        if ((status  != null && status.name().equals(Status.Error.name()) ||
            (createStatus != null && createStatus.name().equals(CreateStatus.Error.name())))) {
            sb.append("Error Code                     : " + errorCode + "\n");
            sb.append("Error Message                  : " + errorMessage + "\n");
        }
        if(resultCode!= null) {
            sb.append("Result Code                    : "+ resultCode +"\n");
        }

        // A primitive long, so it prints 0 when never set.
        sb.append("Next Tender Status Poll Seconds: " + nextTenderStatusPollSeconds + "\n");

        return sb.toString();
    }

    public enum CreateStatus {
        Created,
        Error
    }
}
