// Stand-in for the native Manchester audio library: carries frames between the app and the cable reader set in sDevice.
package de.iosphere.sumup.pinplus.manchesterlib;

import android.content.Context;

import java.io.IOException;
import java.util.function.BiConsumer;

/**
 * Once started, each sent frame goes to sDevice together with the delegate, through which the
 * reader answers (onReceived) whenever it likes. Without a reader the frame is still sent, and
 * nothing answers.
 */
public class NativeManchesterWrapper {

    /**
     * The reader on the audio cable, or null when none is plugged in.
     */
    public static volatile BiConsumer<byte[], NativeManchesterListener> sDevice;

    private static NativeManchesterWrapper sInstance;

    private NativeManchesterListener mDelegate;
    private int mSampleRateDivider;
    private boolean mUseOpenSL;
    private int mAudioSource;
    private boolean mStarted;

    private NativeManchesterWrapper() {
    }

    public static synchronized NativeManchesterWrapper getInstance() throws IOException {
        if (sInstance == null) {
            sInstance = new NativeManchesterWrapper();
        }
        return sInstance;
    }

    public void setDelegate(NativeManchesterListener delegate) {
        mDelegate = delegate;
    }

    public void setSampleRateDivider(int sampleRateDivider) {
        mSampleRateDivider = sampleRateDivider;
    }

    public void setUseOpenSL(boolean useOpenSL) {
        mUseOpenSL = useOpenSL;
    }

    public void setAudioSource(int audioSource) {
        mAudioSource = audioSource;
    }

    public void start(Context context) {
        mStarted = true;
    }

    public void send(byte[] data) {
        NativeManchesterListener delegate = mDelegate;
        if (!mStarted || delegate == null) {
            return;
        }
        delegate.onSent(0);
        BiConsumer<byte[], NativeManchesterListener> device = sDevice;
        if (device != null) {
            device.accept(data.clone(), delegate);
        }
    }

    public void release() {
        mStarted = false;
    }
}
