/*
 * Command carrying the pre-carrier time in milliseconds and the receive divider; unlike the Echo
 * and LoadFile commands, it takes its command type from the caller.
 */
package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;

public class SetComParamsCommand extends BaseReaderCommand {

    private final int mPreCarrierMs;
    private final int mRxDivider;

    public SetComParamsCommand(ReaderCommandType type, OnReaderResponse callback, int preCarrierMs, int rxDivider) {
        super(type, callback);
        mPreCarrierMs = preCarrierMs;
        mRxDivider = rxDivider;
    }

    public int getPreCarrierMs() {
        return mPreCarrierMs;
    }

    public int getRxDivider() {
        return mRxDivider;
    }
}
