package com.fenvevo.readerlib.datecs;

import com.datecs.audioreader.AudioReader;

import java.io.IOException;

/**
 * Source of the audio reader used by AudioReaderWrapper.
 */
public interface AudioReaderFactory {
    AudioReader getReader() throws IOException;
}
