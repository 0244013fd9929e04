/*
 * Result of a receipt print request: a Status and a PrintStatus kept in step by setStatus, plus an
 * error code and message that describe shows only when either status is Error.
 */
package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.SoapVersion;

public class PrintReceiptResponse {

    public enum PrintStatus {
        Printed,
        Error
    }

    @SoapVersion(removedInVersion = 6)
    private Status status;

    @SoapVersion(addedInVersion = 6)
    private PrintStatus printStatus;

    private String errorCode;

    private String errorMessage;

    /**
     * Maps Printed and Error to the same-named PrintStatus; a null argument throws
     * NullPointerException at the switch after status has been set to null.
     */
    private void applyStatus(Status status) {
        this.status = status;
        switch (status) {
            case Printed:
                this.printStatus = PrintStatus.Printed;
                break;
            case Error:
                this.printStatus = PrintStatus.Error;
                break;
            default:
                break;
        }
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        applyStatus(value);

    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nPrintReceiptResponse\n");
        sb.append("--------------------\n");
        sb.append("Status                         : " + status + "\n");
        sb.append("PrintStatus                    : " + printStatus + "\n");

        // Name comparison lets either enum trigger the error lines; with both null, only the two
        // status lines appear.
        if ((status  != null && status.name().equals(Status.Error.name())) ||
                (printStatus != null && printStatus.name().equals(PrintStatus.Error.name()))) {
            sb.append("Error Code                     : " + errorCode + "\n");
            sb.append("Error Message                  : " + errorMessage + "\n");
        }

        return sb.toString();
    }

    public enum Status {
        Printed,
        Error
    }
}
