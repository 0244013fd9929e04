// Stand-in for the Datecs audio reader SDK's entry point: opens the reader on the audio jack, whose device is set in sDevice.
package com.datecs.audioreader;

import android.content.Context;

import java.io.IOException;
import java.util.function.UnaryOperator;

public class AudioReaderManager {

    /**
     * The reader on the jack: takes one request (see AudioReader) and returns its answer, or null
     * when nothing answers. It may throw UncheckedIOException for a broken link. Null while no
     * reader is plugged in, so that every request fails with an IOException.
     */
    public static volatile UnaryOperator<byte[]> sDevice;

    public static AudioReader getReader(Context context) throws IOException {
        return new AudioReader();
    }
}
