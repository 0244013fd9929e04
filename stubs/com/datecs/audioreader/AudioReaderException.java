// Stand-in for the Datecs audio reader SDK's error: a request the reader answered with a non-zero status.
package com.datecs.audioreader;

import java.io.IOException;

public class AudioReaderException extends IOException {

    private final int mStatusCode;

    public AudioReaderException(int statusCode) {
        super("Reader status " + statusCode);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
