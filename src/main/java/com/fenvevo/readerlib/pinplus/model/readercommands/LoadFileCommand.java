/*
 * Load-file command carrying one block of file data and whether it is the final block; the
 * constructor always sets the type to LoadFile.
 */
package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;

public class LoadFileCommand extends PayloadCommand {

    private final boolean mIsLastBlock;

    public LoadFileCommand(byte[] data, boolean isLastBlock, OnReaderResponse callback) {
        super(ReaderCommandType.LoadFile, data, callback);
        mIsLastBlock = isLastBlock;
    }

    public boolean isLastBlock() {
        return mIsLastBlock;
    }
}
