/*
 * Base for Datecs readers attached through the audio jack. Each device creates its own
 * AudioPlugStateManager and listens to it, so plugging reports connection state. Unplugging while
 * started pauses the reader thread, and plugging back in while paused resumes it. One
 * AudioReaderWrapper, created lazily, is shared by all instances.
 */
package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.AudioPlugStateManager;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.datecs.AudioReaderFactoryImpl;
import com.fenvevo.readerlib.datecs.AudioReaderWrapper;

abstract public class AbstractDatecsReaderDevice extends CardReaderDevice implements AudioPlugStateManager.ConnectionStateChangeListener {
    protected AudioPlugStateManager mAudioPlugStateManager;

    public AbstractDatecsReaderDevice(CardReaderManager mgr, CardReaderDevice.DeviceId id) {
        super(mgr, id);
        // Constructing the state manager registers a headset receiver right away, so isConnected
        // is valid from construction.
        mAudioPlugStateManager = new AudioPlugStateManager(getManager().getContext(), this);
    }

    private static AudioReaderWrapper sAudioReaderWrapper;

    AudioReaderWrapper getAudioReaderWrapper() {
        // Static and created on first use with the first caller's context; later devices reuse it
        // whatever their context.
        if (sAudioReaderWrapper == null) {
            AudioReaderFactoryImpl factory = new AudioReaderFactoryImpl(getContext());
            sAudioReaderWrapper = new AudioReaderWrapper(factory);
        }
        return sAudioReaderWrapper;
    }

    @Override
    public boolean isConnected() {
        return mAudioPlugStateManager.isTrrsConnected();
    }

    /*  AudioPlugStateManager.ConnectionStateChangeListener */
    @Override
    public void onStateChanged(final boolean isConnected) {
        // Only STARTED and PAUSED react to plug changes; READY and STOPPED are left alone. The
        // state changes only when the thread call reports success.
        if (!isConnected && mReaderState == ReaderState.STATE_STARTED) {
            if (this.stopReaderThread())
                mReaderState = ReaderState.STATE_PAUSED;
        } else
        if (isConnected && mReaderState == ReaderState.STATE_PAUSED) {
            if (this.startReaderThread())
                mReaderState = ReaderState.STATE_STARTED;
        }
    }
}
