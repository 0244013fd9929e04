/*
 * Adapts a native Manchester audio codec to the PinPlus transport contract. The constructor
 * configures the wrapper's shared instance from the reader parameters, registers itself as its
 * delegate and starts it. It then tells the listener the transport is ready one second later
 * through the handler. Outgoing bytes go straight to the wrapper, and receive and send completions
 * come back through the delegate callbacks to the listener. cleanup drops the pending ready
 * callback before releasing the wrapper.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ReaderParameters;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterListener;
import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.io.IOException;

public class ManchesterTransport extends AudioTransport implements PinPlusTransport, NativeManchesterListener {

    /**
     * Created with the no-argument constructor, so it binds to the constructing thread's Looper,
     * and the delayed ready callback runs on that thread.
     */
    private Handler mHandler = new Handler();
    private NativeManchesterWrapper mNativeManchesterWrapper;
    private TransportListener mTransportListener;

    public ManchesterTransport(Context context, TransportListener transportListener, ReaderParameters readerParameters) {
        super(context);
        mTransportListener = transportListener;

        try {
            // getInstance returns a shared wrapper, so setDelegate replaces any earlier delegate
            // and only this transport receives callbacks afterwards.
            mNativeManchesterWrapper = NativeManchesterWrapper.getInstance();
            mNativeManchesterWrapper.setDelegate(this);

            // All settings are applied before start, so they are in place when the wrapper begins
            // audio I/O.
            mNativeManchesterWrapper.setSampleRateDivider(readerParameters.getTxSampleRateDivider());
            mNativeManchesterWrapper.setUseOpenSL(readerParameters.isUseOpenSL());
            if (readerParameters.isUseVoiceRecognitionMode()) {
                mNativeManchesterWrapper.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            } else {
                mNativeManchesterWrapper.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

            mNativeManchesterWrapper.start(context);
            // Readiness is signalled on a fixed one-second delay after start rather than from a
            // wrapper callback.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTransportListener.onTransportReady();
                }
            }, 1000);
        } catch (IOException e) {
            // A failed start is reported as fatal, and no ready callback is scheduled in that
            // case.
            Log.e("Error initializing Manchester transport " + e);
            mTransportListener.onFatalTransportError();
        }
    }

    @Override
    public void sendData(byte[] data) {
        mNativeManchesterWrapper.send(data);
    }

    @Override
    public void cleanup() {
        // Removing all handler callbacks stops a still-pending ready notification from firing
        // after the wrapper is released.
        mHandler.removeCallbacksAndMessages(null);
        mNativeManchesterWrapper.release();
    }

    @Override
    public void onReceived(int error, byte[] data) {
        // The error code is not passed on; the listener receives only the data.
        mTransportListener.onReceive(data);
    }

    @Override
    public void onSent(int error) {
        // The numeric send result reaches the listener only as text, e.g. error 0 becomes "Status:
        // 0".
        mTransportListener.onMessageSent("Status: " + error);
    }

    @Override
    public boolean isConnected() {
        // Connection means a TRRS plug is detected in the audio jack, not that the codec has
        // exchanged any data.
        return mAudioPlugStateManager.isTrrsConnected();
    }
}
