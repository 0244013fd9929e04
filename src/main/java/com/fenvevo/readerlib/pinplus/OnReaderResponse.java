/*
 * Callback base for a reader command: subclasses receive the raw response bytes through onResult
 * or a reader error through onError, and carry a command type that can be replaced.
 */
package com.fenvevo.readerlib.pinplus;

import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;

public abstract class OnReaderResponse {

	private ReaderCommandType commandType;

	protected OnReaderResponse(ReaderCommandType commandType) {
		this.commandType = commandType;
	}

	public abstract void onResult(byte[] response);

	public abstract void onError(PinPlusReaderError error);

	public ReaderCommandType getCommandType() {
		return commandType;
	}

	public void setCommandType(ReaderCommandType commandType) {
		this.commandType = commandType;
	}

}
