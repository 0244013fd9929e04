/*
 * Runs one consumer loop that sends queued reader commands to the PinPlusAdapter from a background
 * thread. It first reports started, checks the transport, and reports ready, then blocks on the
 * queue with no exit. Each command is dispatched by its type to one adapter call, and typed
 * subclasses are cast to read their extra parameters. Because only this thread takes from the
 * queue, commands reach the adapter one at a time in queue order. Any exception during dispatch
 * becomes a GENERAL_ERROR to the listener, and the loop keeps going.
 */
package com.fenvevo.readerlib.Devices;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.pinplus.PinPlusAdapter;
import com.fenvevo.readerlib.pinplus.model.readercommands.BaseReaderCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.EchoCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.LoadFileCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.PayloadCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.ProcessMessageCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.SetComParamsCommand;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Takes queued reader commands and sends them to the reader from a background thread.
 */
public class PinPlusReaderThread extends BaseReaderThread {

    private final PinPlusReaderDevice mDevice;
    private final PinPlusAdapter mPinPlusAdapter;

    /**
     * Unbounded queue. Device methods call queue from other threads, and only run takes from it.
     */
    private LinkedBlockingQueue<BaseReaderCommand> mMessageQueue = new LinkedBlockingQueue<BaseReaderCommand>();

    public PinPlusReaderThread(PinPlusReaderDevice cardReader, PinPlusAdapter pinPlusAdapter, CardReaderDevice.OnCardReaderListener cardReaderListener) {
        super(cardReaderListener);

        mDevice = cardReader;
        mPinPlusAdapter = pinPlusAdapter;
    }

    @Override
    public void run() {
        // onStarted is sent before the connection check, so a listener can see onStarted followed
        // directly by onStopped.
        if (mCardReaderListener != null) {
            mCardReaderListener.onStarted(mDevice);
        }

        // If the transport is down at start, the thread reports TRANSPORT_ERROR, then onStopped,
        // and ends without reading the queue. Because it is then no longer alive, the device can
        // start a replacement.
        if (!mDevice.isConnected()) {
            sendError(mDevice, PinPlusReaderError.TRANSPORT_ERROR);

            if (mCardReaderListener != null) {
                mCardReaderListener.onStopped(mDevice);
            }

            return;
        }
        if (mCardReaderListener != null) {
            mCardReaderListener.onReady(mDevice);
        }

        // take blocks while the queue is empty. An InterruptedException from it is caught below
        // like any other exception, reported as GENERAL_ERROR, and the loop continues.
        while (true) {
            try {
                BaseReaderCommand readerCommand = mMessageQueue.take();

                // Each cast relies on the device building the matching command subclass for that
                // type, such as EchoCommand for Echo.
                switch (readerCommand.getType()) {
                    case DeviceInfo: {
                        sendDeviceInfo(readerCommand.getCallback());
                        break;
                    }
                    case SetComParams: {
                        SetComParamsCommand setComParamsCommand = (SetComParamsCommand)readerCommand;
                        sendSetComParams(readerCommand.getCallback(), setComParamsCommand.getPreCarrierMs(), setComParamsCommand.getRxDivider());
                        break;
                    }
                    case EnterProtectedMode: {
                        sendEnterProtectedMode(readerCommand.getCallback());
                        break;
                    }
                    case ProcessMessage: {
                        ProcessMessageCommand processMessageCommand = (ProcessMessageCommand)readerCommand;
                        sendData(processMessageCommand.getCommandWithTimeoutList(), processMessageCommand.getCallback());
                        break;
                    }
                    case WaitForCard: {
                        sendWaitForCard(readerCommand.getCallback());
                        break;
                    }
                    case CardStatus: {
                        sendCardStatus(readerCommand.getCallback());
                        break;
                    }
                    case InitTransaction: {
                        sendInitTransaction(readerCommand.getCallback());
                        break;
                    }
                    case DisplayTextPleaseWait: {
                        sendDisplayTextPleaseWait(readerCommand.getCallback());
                        break;
                    }
                    case Echo: {
                        EchoCommand echoCommand = (EchoCommand)readerCommand;
                        sendEcho(echoCommand.getMessage(), echoCommand.getResponseLength(), echoCommand.getCallback());
                        break;
                    }
                    case PrepareFileLoad: {
                        PayloadCommand payloadCommand = (PayloadCommand)readerCommand;
                        sendPrepareFileLoad(payloadCommand.getMessage(), payloadCommand.getCallback());
                        break;
                    }
                    case LoadFile: {
                        LoadFileCommand loadFileCommand = (LoadFileCommand)readerCommand;
                        sendLoadFile(loadFileCommand.getMessage(), loadFileCommand.isLastBlock(), loadFileCommand.getCallback());
                        break;
                    }
                    default: {
                        Log.e("Unknown reader command received ");
                        // This exception is caught by the handler below, so an unknown type
                        // produces an error report but does not end the thread.
                        throw new RuntimeException("Unknown reader command received " + readerCommand.getType());
                    }
                }
            } catch (Exception e) {
                // The failing command's own callback is not invoked. The error goes to the
                // listener with no responses.
                sendError(mDevice, PinPlusReaderError.GENERAL_ERROR);
            }
        }
    }

    /**
     * Convenience overload for errors that carry no partial responses.
     */
    public void sendError(CardReaderDevice cardReader, PinPlusReaderError error) {
        sendError(cardReader, error, null);
    }

    private void sendDeviceInfo(final OnReaderResponse callback) {
        mPinPlusAdapter.getDeviceInfo(callback);
    }

    private void sendSetComParams(final OnReaderResponse callback, final int preCarrierMs, final int rxDivider) {
        mPinPlusAdapter.setComParameters(callback, preCarrierMs, rxDivider);
    }

    private void sendPrepareFileLoad(byte[] messageToSend, OnReaderResponse onReaderResponse) throws IOException {
        mPinPlusAdapter.prepareFileLoad(messageToSend, onReaderResponse);
    }

    private void sendCardStatus(OnReaderResponse callback) {
        mPinPlusAdapter.cardStatus(callback);
    }

    private void sendInitTransaction(OnReaderResponse callback) {
        mPinPlusAdapter.initTransaction(callback);
    }

    private void sendEcho(byte[] message, int responseLength, OnReaderResponse callback) {
        mPinPlusAdapter.echoCommand(message, responseLength, callback);
    }

    private void sendEnterProtectedMode(OnReaderResponse callback) throws IOException {
        mPinPlusAdapter.enterProtectedMode(callback);
    }

    private void sendLoadFile(byte[] dataToLoad, boolean isLast, OnReaderResponse onReaderResponse) throws IOException {
        mPinPlusAdapter.loadFile(dataToLoad, isLast, onReaderResponse);
    }

    private void sendWaitForCard(OnReaderResponse callback) {
        mPinPlusAdapter.waitForCard(callback);
    }

    private void sendDisplayTextPleaseWait(OnReaderResponse callback) {
        mPinPlusAdapter.displayTextPleaseWait(callback);
    }

    /**
     * Each message is passed to the adapter with its own timeout, and all of them share one
     * callback. That callback can therefore run once per message, which the device's response
     * counting depends on.
     */
    private void sendData(List<CommandWithTimeout> messages, OnReaderResponse callback) {
        for (CommandWithTimeout cmdWithTim : messages) {
            byte[] command = cmdWithTim.getCommandBytes();
            mPinPlusAdapter.sendData(command, callback, cmdWithTim.getTimeout());
        }
    }

    /**
     * Called from the device side. It throws InterruptedException only if the calling thread is
     * interrupted, because the queue has no capacity limit.
     */
    public void queue(BaseReaderCommand readerCommand) throws InterruptedException {
        mMessageQueue.put(readerCommand);
    }

}
