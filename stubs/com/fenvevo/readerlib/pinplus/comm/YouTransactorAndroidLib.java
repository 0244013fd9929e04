// Stand-in for the vendor audio-modem wrapper: carries frames between the app and the cable reader set in sDevice.
package com.fenvevo.readerlib.pinplus.comm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BiConsumer;

/**
 * Each sent frame goes to sDevice together with the observer, through which the reader answers
 * (onReceive) whenever it likes. Without a reader the frame is still sent, and nothing answers.
 * Readiness is reported on the main thread once the audio link is set up.
 */
public class YouTransactorAndroidLib {

    /**
     * The reader on the audio cable, or null when none is plugged in.
     */
    public static volatile BiConsumer<byte[], YouTransactorAndroidLibObserver> sDevice;

    private static final String VERSION = "1.0";

    private static YouTransactorAndroidLib sInstance;

    private YouTransactorAndroidLibObserver mObserver;
    private int mMessageCount;

    private YouTransactorAndroidLib() {
    }

    public static synchronized YouTransactorAndroidLib getInstance(Context context, final YouTransactorAndroidLibObserver observer) {
        if (sInstance == null) {
            sInstance = new YouTransactorAndroidLib();
        }
        final YouTransactorAndroidLib lib = sInstance;
        lib.mObserver = observer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (lib.mObserver == observer) {
                    observer.onLibReady();
                }
            }
        });
        return lib;
    }

    public String getVersion() {
        return VERSION;
    }

    public void sendData(byte[] data) {
        YouTransactorAndroidLibObserver observer = mObserver;
        if (observer == null) {
            return;
        }
        observer.onMessageSent(Integer.toString(++mMessageCount));
        BiConsumer<byte[], YouTransactorAndroidLibObserver> device = sDevice;
        if (device != null) {
            device.accept(data.clone(), observer);
        }
    }

    public void cleanup() {
        synchronized (YouTransactorAndroidLib.class) {
            mObserver = null;
            sInstance = null;
        }
    }
}
