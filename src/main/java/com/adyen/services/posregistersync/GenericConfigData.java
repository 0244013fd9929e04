/*
 * Bean for one piece of a configuration update: terminal, brand/model and version identify it, and
 * syncData holds its bytes. Five int fields describe its order and position and default to 0 when
 * unset. Nothing here ties the numbers to each other or to the byte array.
 */
package com.adyen.services.posregistersync;

import java.util.Date;

/**
 * One segment of a configuration update for a terminal brand and model.
 */
public class GenericConfigData {

    private String terminalId;
    private String brandModel;
    private String version;
    private byte[] syncData;
    /**
     * Stored as given; no ordering among segments is enforced here.
     */
    private int installOrder;
    /**
     * Set independently of syncData, so it can differ from syncData.length.
     */
    private int length;
    private int totalUpdateSegment;
    /**
     * No range check against totalUpdateSegment, and this class does not fix whether counting
     * starts at 0 or 1.
     */
    private int updateSegment;
    private int updateTotalLength;
    /**
     * Write-only in this class: it has a setter but no getter.
     */
    private Date created;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public byte[] getSyncData() {
        return syncData;
    }

    public void setSyncData(byte[] syncData) {
        this.syncData = syncData;
    }

    public int getInstallOrder() {
        return installOrder;
    }

    public void setInstallOrder(int installOrder) {
        this.installOrder = installOrder;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getTotalUpdateSegment() {
        return totalUpdateSegment;
    }

    public void setTotalUpdateSegment(int totalUpdateSegment) {
        this.totalUpdateSegment = totalUpdateSegment;
    }

    public int getUpdateSegment() {
        return updateSegment;
    }

    public void setUpdateSegment(int updateSegment) {
        this.updateSegment = updateSegment;
    }

    public int getUpdateTotalLength() {
        return updateTotalLength;
    }

    public void setUpdateTotalLength(int updateTotalLength) {
        this.updateTotalLength = updateTotalLength;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
