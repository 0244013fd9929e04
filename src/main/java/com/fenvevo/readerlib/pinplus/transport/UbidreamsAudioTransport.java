/*
 * Bridges the YouTransactor audio library to the PinPlus transport contract. The constructor
 * obtains the library's shared instance with an observer that forwards received data, errors,
 * sent-message notices and library readiness to the transport listener. sendData and cleanup
 * delegate directly to the library. Connection state comes from the audio plug manager rather than
 * from the library.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.pinplus.comm.YouTransactorAndroidLib;
import com.fenvevo.readerlib.pinplus.comm.YouTransactorAndroidLibObserver;

public class UbidreamsAudioTransport extends AudioTransport implements PinPlusTransport {

    private final YouTransactorAndroidLib mYouTransactorAndroidLib;

    public UbidreamsAudioTransport(Context context, final TransportListener transportListener) {
        super(context);
        // The observer maps each library event one-to-one onto the listener; an error's exception
        // is dropped and reported only as a non-fatal transport error.
        mYouTransactorAndroidLib = YouTransactorAndroidLib.getInstance(context, new YouTransactorAndroidLibObserver() {
            @Override
            public void onReceive(byte[] data) {
                transportListener.onReceive(data);
            }

            @Override
            public void onError(Exception e) {
                transportListener.onTransportError();
            }

            @Override
            public void onMessageSent(String s) {
                transportListener.onMessageSent(s);
            }

            @Override
            public void onLibReady() {
                transportListener.onTransportReady();
            }
        });
        // Logged once per construction, after the observer has been registered.
        Log.i("Ubidreams library Version: " + mYouTransactorAndroidLib.getVersion());
    }

    @Override
    public void sendData(byte[] data) {
        mYouTransactorAndroidLib.sendData(data);
    }

    @Override
    public void cleanup() {
        mYouTransactorAndroidLib.cleanup();
    }

    @Override
    public boolean isConnected() {
        // Reports only whether a TRRS plug is in the jack.
        return mAudioPlugStateManager.isTrrsConnected();
    }
}
