/*
 * Echo command carrying a message payload and the length of reply expected for it; the constructor
 * always sets the type to Echo.
 */
package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;

public class EchoCommand extends PayloadCommand {

    private final int mResponseLength;

    public EchoCommand(byte[] message, int responseLength, OnReaderResponse callback) {
        super(ReaderCommandType.Echo, message, callback);
        mResponseLength = responseLength;
    }

    public int getResponseLength() {
        return mResponseLength;
    }
}
