/*
 * Bean for one update: an id, the terminal it targets, its raw bytes and a creation date. created
 * has a setter but no getter here, and syncData keeps the caller's array.
 */
package com.adyen.services.posregistersync;

import java.util.Date;

/**
 * An update the provider sends for one terminal.
 */
public class TerminalUpdateItem {

    private String id;
    private String terminalId;
    private byte[] syncData;
    private Date created;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public byte[] getSyncData() {
        return syncData;
    }

    public void setSyncData(byte[] syncData) {
        this.syncData = syncData;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
