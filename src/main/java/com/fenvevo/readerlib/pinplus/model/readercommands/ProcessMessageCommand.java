/*
 * ProcessMessage command carrying a list of commands, each paired with its own timeout. The list
 * reference is stored and returned as given, so later changes the caller makes to it show up
 * through getCommandWithTimeoutList.
 */
package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;

import java.util.List;

public class ProcessMessageCommand extends BaseReaderCommand {

    private final List<CommandWithTimeout> mCommandWithTimeoutList;

    public ProcessMessageCommand(OnReaderResponse callback, List<CommandWithTimeout> commandWithTimeoutList) {
        super(ReaderCommandType.ProcessMessage, callback);
        mCommandWithTimeoutList = commandWithTimeoutList;
    }

    public List<CommandWithTimeout> getCommandWithTimeoutList() {
        return mCommandWithTimeoutList;
    }
}
