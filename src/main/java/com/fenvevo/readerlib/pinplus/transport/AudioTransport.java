package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;

import com.fenvevo.readerlib.AudioPlugStateManager;

/**
 * Base of the audio-jack transports; the jack's plug state tells whether the reader is connected.
 */
public abstract class AudioTransport {

    protected AudioPlugStateManager mAudioPlugStateManager;

    public AudioTransport(Context context) {
        mAudioPlugStateManager = new AudioPlugStateManager(context, null);
    }
}
