package com.fenvevo.readerlib.pinplus;

/**
 * State of the one exchange TransportController runs at a time. Each transition returns the next
 * state. A missing or NACKed acknowledge makes the command go out again; a broken frame or a
 * missing response makes a NACK go out, so the reader repeats its answer. After MAX_RETRIES of
 * either within one exchange the transition throws. Outside an exchange errors are ignored.
 */
public enum TransportState {
    NOT_READY,
    IDLE,
    WAITING_FOR_ACK,
    WAITING_FOR_RESPONSE,
    STOPPED;

    private static final int MAX_RETRIES = 3;

    // Shared by all states, as one exchange passes through several of them.
    private static int sResends;
    private static int sNacksSent;

    public TransportState resetCommunicationErrorCounters() {
        sResends = 0;
        sNacksSent = 0;
        return this;
    }

    public TransportState transportReady() {
        return this == NOT_READY ? IDLE : this;
    }

    public TransportState send() {
        return this == STOPPED ? this : WAITING_FOR_ACK.resetCommunicationErrorCounters();
    }

    public TransportState ackReceived() {
        return this == WAITING_FOR_ACK ? WAITING_FOR_RESPONSE : this;
    }

    public TransportState responseReceived() {
        return isExchange() ? IDLE : this;
    }

    public TransportState initializationError() {
        return STOPPED;
    }

    public TransportState acknowledgeTimeout() throws CommunicationFailedException {
        return this == WAITING_FOR_ACK ? resend() : this;
    }

    public TransportState nackReceived() throws CommunicationFailedException {
        return isExchange() ? resend() : this;
    }

    public TransportState brokenResponseReceived() throws CommunicationFailedException {
        return isExchange() ? nack() : this;
    }

    public TransportState responseTimeout() throws CommunicationFailedException {
        return this == WAITING_FOR_RESPONSE ? nack() : this;
    }

    private boolean isExchange() {
        return this == WAITING_FOR_ACK || this == WAITING_FOR_RESPONSE;
    }

    private static TransportState resend() throws CommunicationFailedException {
        if (++sResends > MAX_RETRIES) {
            throw new CommunicationFailedException("No acknowledge after " + MAX_RETRIES + " resends");
        }
        TransportController.getInstance().resendCommand();
        return WAITING_FOR_ACK;
    }

    private static TransportState nack() throws CommunicationFailedException {
        if (++sNacksSent > MAX_RETRIES) {
            throw new CommunicationFailedException("No valid response after " + MAX_RETRIES + " NACKs");
        }
        TransportController.getInstance().sendNack();
        return WAITING_FOR_RESPONSE;
    }
}
