package com.fenvevo.readerlib.pinplus.transport;

/**
 * A link to the PIN+ reader. Received data and state changes go to the TransportListener it was
 * built with.
 */
public interface PinPlusTransport {

    void sendData(byte[] data);

    void cleanup();

    boolean isConnected();
}
