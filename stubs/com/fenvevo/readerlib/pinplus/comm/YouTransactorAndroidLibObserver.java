// Stand-in for the vendor audio-modem wrapper's callback: data from the cable reader, errors, sent messages and readiness.
package com.fenvevo.readerlib.pinplus.comm;

public interface YouTransactorAndroidLibObserver {

    void onReceive(byte[] data);

    void onError(Exception e);

    void onMessageSent(String messageId);

    void onLibReady();
}
