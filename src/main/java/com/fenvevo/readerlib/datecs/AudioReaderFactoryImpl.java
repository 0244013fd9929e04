/*
 * Supplies the audio reader from the library's AudioReaderManager, bound to the context given at
 * construction. Any IOException from the manager reaches the caller unchanged.
 */
package com.fenvevo.readerlib.datecs;

import android.content.Context;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderManager;

import java.io.IOException;

public class AudioReaderFactoryImpl implements AudioReaderFactory {

    private final Context mContext;

    public AudioReaderFactoryImpl(Context context) {
        mContext = context;
    }

    @Override
    public AudioReader getReader() throws IOException {
        return AudioReaderManager.getReader(mContext);
    }
}
