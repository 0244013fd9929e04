package com.adyen.library;

import com.adyen.library.util.Util;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

/**
 * A log record built with chained setters. logType separates TRANSACTION logs from DIAGNOSE logs,
 * and eventType comes from DiagnoseSyncRequest.
 */
public class LogEvent {
    private DiagnoseSyncRequest.EventType eventType;
    private String uniqueTerminalId;
    private String tenderReference;
    /**
     * Boxed, so it may be null, and toString then prints "null".
     */
    private Long timestamp;
    private String component;
    private String componentDetail;
    private String key1;
    private String key2;
    private String key3;
    private String data;
    private String tag;
    private LogEvent.LogType logType;

    public LogEvent() {
    }

    /**
    * Get logType.
    *
    * @return logType as LogType
    */
    public LogType getLogType() {
        return logType;
    }

    /**
    * Set logType.
    *
    * @param logType the value to set.
    */
    public LogEvent setLogType(LogType logType) {
        // Every setter returns this, so calls can be chained, as in new
        // LogEvent().setTag(t).setData(d).
        this.logType = logType;
        return this;
    }

    /**
    * Get tag.
    *
    * @return tag as String
    */
    public String getTag() {
        return tag;
    }

    /**
    * Set tag.
    *
    * @param tag the value to set.
    */
    public LogEvent setTag(String tag) {
        this.tag = tag;
        return this;
    }



    /**
     * Get eventType.
     *
     * @return eventType as EventType
     */
    public DiagnoseSyncRequest.EventType getEventType() {
        return eventType;
    }

    /**
     * Set eventType.
     *
     * @param eventType the value to set.
     */
    public LogEvent setEventType(DiagnoseSyncRequest.EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    /**
     * Get uniqueTerminalId.
     *
     * @return uniqueTerminalId as String
     */
    public String getUniqueTerminalId() {
        return uniqueTerminalId;
    }

    /**
     * Set uniqueTerminalId.
     *
     * @param uniqueTerminalId the value to set.
     */
    public LogEvent setUniqueTerminalId(String uniqueTerminalId) {
        this.uniqueTerminalId = uniqueTerminalId;
        return this;
    }

    /**
     * Get tenderReference.
     *
     * @return tenderReference as String
     */
    public String getTenderReference() {
        return tenderReference;
    }

    /**
     * Set tenderReference.
     *
     * @param tenderReference the value to set.
     */
    public LogEvent setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
        return this;
    }

    /**
     * Get timestamp.
     *
     * @return timestamp as Long
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Set timestamp.
     *
     * @param timestamp the value to set.
     */
    public LogEvent setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * Get component.
     *
     * @return component as String
     */
    public String getComponent() {
        return component;
    }

    /**
     * Set component.
     *
     * @param component the value to set.
     */
    public LogEvent setComponent(String component) {
        this.component = component;
        return this;
    }

    /**
     * Get componentDetail.
     *
     * @return componentDetail as String
     */
    public String getComponentDetail() {
        return componentDetail;
    }

    /**
     * Set componentDetail.
     *
     * @param componentDetail the value to set.
     */
    public LogEvent setComponentDetail(String componentDetail) {
        this.componentDetail = componentDetail;
        return this;
    }

    /**
     * Get key1.
     *
     * @return key1 as String
     */
    public String getKey1() {
        return key1;
    }

    /**
     * Set key1.
     *
     * @param key1 the value to set.
     */
    public LogEvent setKey1(String key1) {
        this.key1 = key1;
        return this;
    }

    /**
     * Get key2.
     *
     * @return key2 as String
     */
    public String getKey2() {
        return key2;
    }

    /**
     * Set key2.
     *
     * @param key2 the value to set.
     */
    public LogEvent setKey2(String key2) {
        this.key2 = key2;
        return this;
    }

    /**
     * Get key3.
     *
     * @return key3 as String
     */
    public String getKey3() {
        return key3;
    }

    /**
     * Set key3.
     *
     * @param key3 the value to set.
     */
    public LogEvent setKey3(String key3) {
        this.key3 = key3;
        return this;
    }

    /**
     * Get data.
     *
     * @return data as String
     */
    public String getData() {
        return data;
    }

    /**
     * Set data.
     *
     * @param data the value to set.
     */
    public LogEvent setData(String data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        // Fields print in a fixed order, with unset ones shown as "null". Only logType and
        // eventType are left out when unset.
        StringBuffer log = new StringBuffer("\nLogEvent\n")
                .append("-----------------\n")
                .append("tag       : ").append(getTag()).append("\n");
        if (getLogType() != null) {
            log.append("logType        : ").append(getLogType().name()).append("\n");
        }
        if (getEventType() != null) {
            log.append("eventType        : ").append(getEventType().name()).append("\n");
        }
        log.append("uniqueTerminalId       : ").append(getUniqueTerminalId()).append("\n")
                .append("tenderReference       : ").append(getTenderReference()).append("\n")
                .append("component       : ").append(getComponent()).append("\n")
                .append("componentDetail       : ").append(getComponentDetail()).append("\n")
                .append("data       : ").append(Util.truncateForLog(getData())).append("\n")
                .append("key1       : ").append(getKey1()).append("\n")
                .append("key2       : ").append(getKey2()).append("\n")
                .append("key3       : ").append(getKey3()).append("\n")
                .append("timestamp       : ").append(getTimestamp()).append("\n");

        log.append("-----------------\n");
        return log.toString();
    }

    /**
     * This is the type of the argument taken by AdyenLibraryInterface.getLogs.
     */
    public static enum LogType {
        TRANSACTION, DIAGNOSE
    }

};
