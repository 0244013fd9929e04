package com.fenvevo.readerlib.model;

import android.util.Base64;

/**
 * A reader command, given as Base64 text or as bytes, with its response timeout in ms.
 */
public class CommandWithTimeout {

    private final String mBase64Command;
    private final byte[] mCommand;
    private final int mTimeout;

    public CommandWithTimeout(String base64Command, int timeout) {
        mBase64Command = base64Command;
        mCommand = null;
        mTimeout = timeout;
    }

    public CommandWithTimeout(byte[] command, int timeout) {
        mBase64Command = null;
        mCommand = command;
        mTimeout = timeout;
    }

    public byte[] getCommandBytes() {
        return mCommand != null ? mCommand : Base64.decode(mBase64Command, Base64.DEFAULT);
    }

    public int getTimeout() {
        return mTimeout;
    }
}
