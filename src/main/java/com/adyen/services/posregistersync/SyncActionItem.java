/*
 * Bean naming a terminal, a batch and the action the provider wants for that batch. The action has
 * two possible values and stays null until it is set, so readers may see null.
 */
package com.adyen.services.posregistersync;

/**
 * What the provider wants done with a batch.
 */
public class SyncActionItem {

    private Action action;
    private String terminalId;
    private String batchId;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    /**
     * DELETE and SUBMIT are the only two values the provider's answer can map to.
     */
    public enum Action {
        DELETE,
        SUBMIT
    }
}
