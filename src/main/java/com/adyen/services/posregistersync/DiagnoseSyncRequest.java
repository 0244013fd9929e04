/*
 * Mutable bean for one reported event: its type, message and time, device, platform, register and
 * app details, and an optional transaction id. Every field has a plain getter and setter with no
 * checks, so any field may be null. The nested EventType enum is also the type LogDiagnose passes
 * when it logs. LogDiagnose uses EXCEPTION for logError and its aliases, and VARIOUS for info,
 * warning and debug lines.
 */
package com.adyen.services.posregistersync;

/**
 * An event of the library (a diagnose log entry) reported to the provider.
 */
public class DiagnoseSyncRequest {

    /**
     * LogDiagnose picks only EXCEPTION and VARIOUS itself; any other constant reaches the log only
     * through a caller of the event methods, such as logEvent.
     */
    public enum EventType {
        BACKGROUND_PROCESS_STARTED,
        BACKGROUND_PROCESS_COMPLETED,
        BOARDING_APP,
        BOARDING_DEVICE,
        DEVICE_CONNECTED,
        EXCEPTION,
        LIB_STARTED,
        REFUND_SCHEDULED,
        REFUND_NOT_SCHEDULED,
        SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE,
        SOFTWARE_UPGRADE_PUSHED_TO_DEVICE,
        SOFTWARE_UPGRADE_RECEIVED_FROM_PSP,
        TERMINAL_UPDATE_PUSHED_TO_DEVICE,
        TERMINAL_UPDATE_RECEIVED_FROM_PSP,
        TRANSACTION_STARTED,
        TRANSACTION_COMPLETED_APPROVED,
        TRANSACTION_COMPLETED_CANCELLED,
        TRANSACTION_COMPLETED_DECLINED,
        TRANSACTION_COMPLETED_ERROR,
        VARIOUS
    }

    private EventType eventType;
    private String message;
    /**
     * Kept as text, so its format is whatever the setter's caller supplies.
     */
    private String eventTime;
    /**
     * PaymentDevicePlatform has a single constant, so this is either Android or null.
     */
    private PaymentDevicePlatform platform;
    private String deviceId;
    private String posRegisterName;
    private String appName;
    private String appVersion;
    /**
     * Free text, kept separate from eventType; nothing here keeps the two consistent.
     */
    private String severity;
    private String osVersion;
    private String deviceModel;
    /**
     * Stays null unless set, and nothing links it to the event type.
     */
    private String transactionId;

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public PaymentDevicePlatform getPlatform() {
        return platform;
    }

    public void setPlatform(PaymentDevicePlatform platform) {
        this.platform = platform;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPosRegisterName() {
        return posRegisterName;
    }

    public void setPosRegisterName(String posRegisterName) {
        this.posRegisterName = posRegisterName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
