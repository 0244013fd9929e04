/*
 * Builds reader command payloads and sends each one through a TransportController, framing it with
 * this adapter's sequence number. Device info, echo, file load and com-parameter commands are
 * assembled here from fixed hex codes. Card status, transaction init, display texts, card wait and
 * protected-session entry use Base64 command data and timeouts registered earlier through
 * setUnprotectedCommands. Each call passes its OnReaderResponse down to the transport, which
 * reports the result or error back through it.
 */
package com.fenvevo.readerlib.pinplus;

import static com.fenvevo.readerlib.pinplus.manchester.negotiation.ManchesterUtil.calcFrequencyMilliHz;
import static com.fenvevo.readerlib.pinplus.manchester.negotiation.ManchesterUtil.createSetComParametersCommand;
import static com.fenvevo.readerlib.pinplus.util.Utils.getBlockLengthBytes;
import static com.fenvevo.readerlib.utils.HexUtils.bsToString;
import static com.fenvevo.readerlib.utils.HexUtils.intToBinaryBs;
import static com.fenvevo.readerlib.utils.HexUtils.stringToBytes;

import android.content.Context;
import android.util.Base64;

import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.TransportController.TransportControllerListener;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand.Type;
import com.fenvevo.readerlib.pinplus.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinPlusAdapter {
	/**
	 * Also used as the timeout for setComParameters.
	 */
	public static final int TIMEOUT_GET_DEVICE_INFO_MS = 30 * 1000;
	private static final int FILE_LOAD_TIMEOUT_MILLISECONDS = 30 * 1000;
	private static final int ECHO_TIMEOUT_MS = 10 * 1000;
	private static final String ECHO_COMMAND = "01FE";
	public static final String PREPARE_FILE_LOAD_COMMAND = "0208";
	public static final String LOAD_FILE_COMMAND = "0209";
	private static final int BLOCK_NR_LENGTH = 1;
	private static final int BLOCK_LENGTH_LENGTH = 2;
	private static final String COMMAND_GET_DEVICE_INFO = "0011000101C1C2C3C4C5C6C7C8C9CACBCCCDCECF";
	/**
	 * Keyed by command type, so registering a second command of the same type replaces the first.
	 */
	private Map<Type, UnprotectedCommand> mUnprotectedCommands = new HashMap<UnprotectedCommand.Type, UnprotectedCommand>();

	/**
	 * Starts at 1 and is advanced once per framed send, including sends that later fail in the
	 * transport.
	 */
	private int mSequenceNumber = 1;
	private TransportController mTransportController;

	public PinPlusAdapter(Context context, ReaderParameters readerParameters, TransportControllerListener transportControllerEventListener) {
		// prepare receives the context, parameters and listener before getInstance is called to
		// obtain the controller this adapter sends through.
		TransportController.prepare(context, readerParameters, transportControllerEventListener);
		mTransportController = TransportController.getInstance();
	}

	public void setUnprotectedCommands(List<UnprotectedCommand> unprotectedCommands) {
		// Entries are added or overwritten, never cleared, so types registered by earlier calls
		// stay available.
		for (UnprotectedCommand unprotectedCommand : unprotectedCommands) {
			mUnprotectedCommands.put(unprotectedCommand.getType(), unprotectedCommand);
		}
	}

	public void setComParameters(OnReaderResponse readerResponse, int baudRate, int newBaseFrequencyHz) {
		// The milli-hertz value is a double, and the int cast below drops any fractional part.
		double newBaseFrequencyMilliHz = calcFrequencyMilliHz(newBaseFrequencyHz);
		byte[] setComParametersCommand = createSetComParametersCommand(baudRate, (int) newBaseFrequencyMilliHz);
		sendData(setComParametersCommand, readerResponse, TIMEOUT_GET_DEVICE_INFO_MS);
	}

	public void getDeviceInfo(OnReaderResponse readerResponse) {
		sendData(getCommandGetDeviceInfo(), readerResponse, TIMEOUT_GET_DEVICE_INFO_MS);
	}

	public void cardStatus(OnReaderResponse readerResponse) {
		// Every unprotected-command method here needs its type registered first, because both
		// lookups read the map entry directly.
		byte[] commandData = getByteForCommand(Type.CardStatus);
		int timeout = getTimeoutForCommand(Type.CardStatus);
		sendData(commandData, readerResponse, timeout);
	}

	public void initTransaction(OnReaderResponse readerResponse) {
		byte[] commandData = getByteForCommand(Type.InitTransaction);
		int timeout = getTimeoutForCommand(Type.InitTransaction);
		sendData(commandData, readerResponse, timeout);
	}

	public void displayTextInsertCard(OnReaderResponse readerResponse) {
		byte[] commandData = getByteForCommand(Type.DisplayInsertCard);
		int timeout = getTimeoutForCommand(Type.DisplayInsertCard);
		sendData(commandData, readerResponse, timeout);
	}

	public void displayTextPleaseWait(OnReaderResponse readerResponse) {
		byte[] commandData = getByteForCommand(Type.DisplayPleaseWait);
		int timeout = getTimeoutForCommand(Type.DisplayPleaseWait);
		sendData(commandData, readerResponse, timeout);
	}

	public void waitForCard(OnReaderResponse readerResponse) {
		byte[] commandData = getByteForCommand(Type.CardWait);
		int timeout = getTimeoutForCommand(Type.CardWait);
		sendData(commandData, readerResponse, timeout);
	}

	/**
	 * Overload for commands built as hex strings; it converts them to bytes before framing.
	 */
	private void sendData(String commandLine, OnReaderResponse readerResponse, int timeout) {
		byte[] commandLineBytes = stringToBytes(commandLine);
		sendData(commandLineBytes, readerResponse, timeout);
	}

	public void sendData(byte[] commandLine, OnReaderResponse readerResponse, int timeout) {
		new StringBuilder().append("sendData(before): ").append(bsToString(commandLine, false)).append(", mSequenceNumber: ").append(mSequenceNumber);

		// Post-increment: the first send is framed with 1, the next with 2, and so on.
		byte[] commandLineWithFrameAndSequence = Utils.getFramedCommand(commandLine, mSequenceNumber++);

		new StringBuilder().append("sendData(framed): ").append(bsToString(commandLineWithFrameAndSequence, false)).append(" timeout: ").append(timeout);

		mTransportController.sendData(commandLineWithFrameAndSequence, readerResponse, timeout);
	}

	public void enterProtectedMode(OnReaderResponse readerResponse) {
		byte[] commandData = getByteForCommand(Type.EnterProtectedSession);
		int timeout = getTimeoutForCommand(Type.EnterProtectedSession);
		sendData(commandData, readerResponse, timeout);
	}

	public void prepareFileLoad(byte[] signatureAndFileHeader, OnReaderResponse readerResponse) {
		String commandData = createPrepareFileLoadCommand(signatureAndFileHeader);
		sendData(commandData, readerResponse, FILE_LOAD_TIMEOUT_MILLISECONDS);
	}

	/**
	 * Layout is length field, block number "FF", command "0208", then the header bytes. The length
	 * covers the header plus 2, so a 10-byte header gives getBlockLengthBytes(12).
	 */
	static String createPrepareFileLoadCommand(byte[] signatureAndFileHeader) {
		new StringBuilder().append("signatureAndFileHeader: ").append(bsToString(signatureAndFileHeader, false));
		byte[] blockLengthBytes = getBlockLengthBytes(signatureAndFileHeader.length + BLOCK_LENGTH_LENGTH);
		String blockLengthString = bsToString(blockLengthBytes, false);
		return blockLengthString + "FF" + PREPARE_FILE_LOAD_COMMAND + bsToString(signatureAndFileHeader, false);
	}

	public void echoCommand(byte[] echoData, int mirrorDelay, OnReaderResponse readerResponse) {
		sendData(createEchoCommand(echoData, mirrorDelay), readerResponse, ECHO_TIMEOUT_MS);
	}

	public static String createEchoCommand(byte[] echoData, int mirrorDelay) {
		// The length adds 4 to the echo data: 2 bytes for the command code and 2 for the mirror
		// delay. For example, 3 echo bytes give getBlockLengthBytes(7).
		byte[] blockLengthBytes = getBlockLengthBytes(echoData.length + 4);
		String blockLengthString = bsToString(blockLengthBytes, false);
		String blockNrString = "FF";
		// The mirror delay is encoded by intToBinaryBs with the arguments 2, 2 and true and placed
		// between the command code and the echo data.
		String mirrorDelayString = bsToString(intToBinaryBs(mirrorDelay, 2, 2, true));
		String echoDataString = bsToString(echoData);
		return blockLengthString + blockNrString + ECHO_COMMAND + mirrorDelayString + echoDataString;
	}

	public void loadFile(byte[] partialSignedDownloadRequest, boolean initial, OnReaderResponse readerResponse) {
		// The initial flag is sent as the byte "01" for the first block and "00" for any later
		// block.
		String commandData = createLoadFileCommand(partialSignedDownloadRequest, initial ? "01" : "00");
		sendData(commandData, readerResponse, FILE_LOAD_TIMEOUT_MILLISECONDS);
	}

	public static String createLoadFileCommand(byte[] partialSignedDownloadRequest, String initial) {
		// The outer length is the request length plus 5, while the inner length field holds the
		// request length alone. For a 100-byte request, the outer length is 105 and the inner one
		// is 100.
		byte[] blockLengthBytes = getBlockLengthBytes(partialSignedDownloadRequest.length + 5);
		String blockLengthString = bsToString(blockLengthBytes, false);
		String blockNrString = "FF";
		blockLengthBytes = getBlockLengthBytes(partialSignedDownloadRequest.length);
		String partialSignedDownloadRequestLengthString = bsToString(blockLengthBytes, false);
		String partialSignedDownloadRequestString = bsToString(partialSignedDownloadRequest, false);
		return blockLengthString + blockNrString + LOAD_FILE_COMMAND + initial + partialSignedDownloadRequestLengthString + partialSignedDownloadRequestString;
	}

	public void stop() {
		mTransportController.stop();
	}

	private byte[] getByteForCommand(Type commandType) {
		// The stored command data is Base64 text and is decoded with the DEFAULT flags into the
		// raw command bytes.
		return Base64.decode(mUnprotectedCommands.get(commandType).getCommandData(), Base64.DEFAULT);
	}

	private int getTimeoutForCommand(Type commandType) {
		return mUnprotectedCommands.get(commandType).getAppTimeout();
	}

	public static byte[] getCommandGetDeviceInfo() {
		// The fixed hex command is converted to bytes again on every call.
		return stringToBytes(COMMAND_GET_DEVICE_INFO);
	}

	public boolean isTransportConnected() {
		return mTransportController.isDeviceConnected();
	}

	public void setNewEOMSupported() {
		mTransportController.setNewEOMSupported();
	}

	public ConnectionMode getConnectionMode() {
		return mTransportController.getConnectionMode();
	}
}
