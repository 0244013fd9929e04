package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * The "error" member of a JSON-RPC response.
 */
public class Error implements Serializable {
    private String message;
    private Data data;

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public boolean hasProposal() {
        return data != null && data.getProposal() != null;
    }

    public static class Data implements Serializable {
        private Proposal proposal;

        public Proposal getProposal() {
            return proposal;
        }
    }

    /**
     * What the server proposes to do about the error: an optional confirmation, then a directive.
     */
    public static class Proposal implements Serializable {
        private Confirmation confirmation;
        private Directive directive;

        public Confirmation getConfirmation() {
            return confirmation;
        }

        public Directive getDirective() {
            return directive;
        }
    }
}
