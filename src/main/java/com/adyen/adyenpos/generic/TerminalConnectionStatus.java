package com.adyen.adyenpos.generic;

/**
 * State of the link to the terminal, sent as a Serializable extra of the terminalConnectionStatus broadcast.
 */
public enum TerminalConnectionStatus {
    CONNECTED,
    CONNECTING,
    CONNECTING_FAILED,
    DISCONNECTED
}
