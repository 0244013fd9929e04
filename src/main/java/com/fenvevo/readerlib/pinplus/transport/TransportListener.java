/*
 * Callbacks through which a transport reports readiness, errors, disconnection, received bytes and
 * sent messages, plus hooks for arming and cancelling an init timeout.
 */
package com.fenvevo.readerlib.pinplus.transport;

public interface TransportListener {

    void onTransportReady();

    void onFatalTransportError();

    void onTransportError();

    void onTransportDisconnected();

    void onReceive(byte[] data);

    void installInitTimeout();

    void cancelInitTimeout();

    void onMessageSent(String message);
}
