/*
 * Describes a payment device as reported back to the register: an identification status, an error
 * message, terminal identity and version strings, display size and free-form additional data. The
 * Status field is written only through setStatus, which mirrors it into IdentifyStatus; within
 * this class identifyStatus is assigned only by applyStatus, so setStatus is how it gets a value.
 * describe chooses between an error view and a terminal-details view based on either status field.
 */
package com.adyen.services.posregister;

import java.util.Map;

import org.adyen.mvesoap.annotations.SoapVersion;

public class IdentifyPaymentDeviceResponse {

    /**
     * Tagged removedInVersion 6 while identifyStatus is tagged addedInVersion 6; setStatus fills
     * both, so whichever field a reader uses gets a value.
     */
    @SoapVersion(removedInVersion = 6)
    private Status status;

    @SoapVersion(addedInVersion = 6)
    private IdentifyStatus identifyStatus;


    private String errorMessage;

    private String terminalConfiguredName;

    private String terminalMacAddress;

    private String terminalId;

    private String terminalBrand;

    private String terminalType;

    private String terminalSerialNumber;

    private String terminalApiVersion;

    @SoapVersion(addedInVersion = 9)
    private String terminalFirmwareVersion;

    /**
     * Display width and height are primitive ints, so an unset value reads as 0 rather than null.
     */
    @SoapVersion(addedInVersion = 9)
    private int displayWidth;

    @SoapVersion(addedInVersion = 9)
    private int displayHeight;

    @SoapVersion(addedInVersion = 8)
    private String terminalOsVersion;

    @SoapVersion(addedInVersion = 8)
    private String terminalHardwareVersion;

    private Map<String, String> additionalData;

    /**
     * Copies the new Status into status, then maps IdentityProvided and Error to the same-named
     * IdentifyStatus. A null argument throws NullPointerException at the switch, leaving status
     * null and identifyStatus unchanged.
     */
    private void applyStatus(Status status) {
        this.status = status;
        switch (status) {
            case IdentityProvided:
                this.identifyStatus = IdentifyStatus.IdentityProvided;
                break;
            case Error:
                this.identifyStatus = IdentifyStatus.Error;
                break;
            default:
                break;
        }
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Routing through applyStatus keeps status and identifyStatus consistent; assigning status
     * directly would leave identifyStatus stale.
     */
    public void setStatus(Status value) {
        applyStatus(value);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    public String getTerminalConfiguredName() {
        return terminalConfiguredName;
    }

    public void setTerminalConfiguredName(String value) {
        this.terminalConfiguredName = value;
    }

    public String getTerminalMacAddress() {
        return terminalMacAddress;
    }

    public void setTerminalMacAddress(String value) {
        this.terminalMacAddress = value;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String value) {
        this.terminalId = value;
    }

    public String getTerminalBrand() {
        return terminalBrand;
    }

    public void setTerminalBrand(String value) {
        this.terminalBrand = value;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String value) {
        this.terminalType = value;
    }

    public String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }

    public void setTerminalSerialNumber(String value) {
        this.terminalSerialNumber = value;
    }

    public String getTerminalApiVersion() {
        return terminalApiVersion;
    }

    public void setTerminalApiVersion(String value) {
        this.terminalApiVersion = value;
    }

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n\nIdentifyPaymentDeviceResponse\n");
        sb.append("-----------------------------\n");
        sb.append("Status                         : ").append(this.status).append("\n");
        sb.append("IdentifyStatus                 : ").append(this.identifyStatus).append("\n");

        // && binds tighter than ||, so this reads as (status is Error) or (identifyStatus is
        // Error); names are compared, so either enum's Error counts. On error only the message is
        // printed and the terminal fields are skipped.
        if (this.status != null && this.status.name().equals(Status.Error.name()) ||
                (this.identifyStatus != null && this.identifyStatus.name().equals(IdentifyStatus.Error.name()))) {
            sb.append("Error Message                  : " + errorMessage + "\n");
        } else {
            // Success view: firmware version and display width and height are not printed here
            // even when set.
            sb.append("terminalConfiguredName         : ").append(this.terminalConfiguredName).append("\n");
            sb.append("terminalMacAddress             : ").append(this.terminalMacAddress).append("\n");
            sb.append("terminalId                     : ").append(this.terminalId).append("\n");
            sb.append("terminalBrand                  : ").append(this.terminalBrand).append("\n");
            sb.append("terminalType                   : ").append(this.terminalType).append("\n");
            sb.append("terminalSerialNumber           : ").append(this.terminalSerialNumber).append("\n");
            sb.append("terminalApiVersion             : ").append(this.terminalApiVersion).append("\n");
            sb.append("terminalOsVersion              : ").append(this.terminalOsVersion).append("\n");
            sb.append("terminalHardwareVersion        : ").append(this.terminalHardwareVersion).append("\n");

        }

        // Additional data prints in both views, one key=value line per entry in the map's own
        // iteration order.
        if (this.additionalData != null) {
            for (Map.Entry<String, String> entry : additionalData.entrySet()) {
                sb.append("additional data                : ").append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
            }
        }
        return sb.toString();
    }

    public IdentifyStatus getIdentifyStatus() {
        return identifyStatus;
    }

    public String getTerminalOsVersion() {
        return terminalOsVersion;
    }

    public void setTerminalOsVersion(String terminalOsVersion) {
        this.terminalOsVersion = terminalOsVersion;
    }

    public String getTerminalHardwareVersion() {
        return terminalHardwareVersion;
    }

    public void setTerminalHardwareVersion(String terminalHardwareVersion) {
        this.terminalHardwareVersion = terminalHardwareVersion;
    }

    public String getTerminalFirmwareVersion() {
        return this.terminalFirmwareVersion;
    }

    public void setTerminalFirmwareVersion(String terminalFirmwareVersion) {
        this.terminalFirmwareVersion = terminalFirmwareVersion;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }

    /**
     * Status and IdentifyStatus share constant names, which both applyStatus and describe rely on.
     */
    public enum Status {
        IdentityProvided,
        Error
    }

    public enum IdentifyStatus {
        IdentityProvided,
        Error
    }
}
