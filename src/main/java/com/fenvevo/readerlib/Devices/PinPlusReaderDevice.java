/*
 * Drives a PinPlus card reader. Each public command method wraps a request type and an anonymous
 * OnReaderResponse callback into a command object and queues it to a PinPlusReaderThread, which
 * sends it through the PinPlusAdapter. Results come back on the callback and are passed on to
 * mListener. attachDevice creates the adapter, and the adapter's transport reports readiness or
 * failure back through onTransportReady and onTransportError. Commands are queued only while
 * isReady holds, meaning the adapter exists and the reader state is STATE_STARTED. Device info
 * received from the reader is cached and then feeds getDeviceInfo, getBatteryLevel and the new-EOM
 * decision.
 */
package com.fenvevo.readerlib.Devices;

import android.util.Base64;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.pinplus.PinPlusAdapter;
import com.fenvevo.readerlib.pinplus.TransportController;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.BaseReaderCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.EchoCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.LoadFileCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.PayloadCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.ProcessMessageCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.SetComParamsCommand;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PinPlusReaderDevice extends CardReaderDevice implements TransportController.TransportControllerListener {

    /**
     * Parsed answer to the DeviceInfo command. It stays null until that command succeeds, and
     * until then getDeviceInfo returns null and getBatteryLevel falls back to the base value.
     */
    private PinPlusDeviceInfo mPinPlusDeviceInfo;

    protected ReaderParameters mReaderParameters;
    /**
     * Created in attachDevice and stopped and nulled in stopReaderThread. Every method that
     * dereferences it directly must therefore run between those two calls.
     */
    private PinPlusAdapter mPinPlusAdapter;
    /**
     * Worker that consumes queued commands. It is replaced only once the previous thread has
     * finished.
     */
    private PinPlusReaderThread mReaderThread = null;

    public PinPlusReaderDevice(CardReaderManager cardReaderManager, DeviceId deviceId, ReaderParameters parameters) {
        super(cardReaderManager, deviceId);
        this.mReaderParameters = parameters;
    }

    public PinPlusDeviceInfo getPinPlusDeviceInfo() {
        return mPinPlusDeviceInfo;
    }

    @Override
    public CardReaderDeviceInfo getDeviceInfo() {
        final CardReaderDeviceInfo cardReaderDeviceInfo;
        if (mPinPlusDeviceInfo == null) {
            Log.e("No device info received yet");
            cardReaderDeviceInfo = null;
        } else {
            cardReaderDeviceInfo = mPinPlusDeviceInfo.getCardReaderDeviceInfo(mReaderParameters);
        }
        return cardReaderDeviceInfo;
    }

    /**
     * Must be called before startReaderThread, because isConnected is false while the adapter is
     * null. This device is passed as the transport listener, so transport readiness and errors are
     * delivered to this object.
     */
    public void attachDevice() {
        mPinPlusAdapter = new PinPlusAdapter(getContext(), mReaderParameters, this);
    }

    @Override
    protected boolean startReaderThread() {
        boolean result = false;
        // A new thread is started only when none exists or the previous one is no longer alive,
        // and only while the transport is connected. Otherwise false is returned and any running
        // thread is kept.
        if ((mReaderThread == null || !mReaderThread.isAlive()) && isConnected()) {
            mReaderThread = new PinPlusReaderThread(this, mPinPlusAdapter, this.mListener);
            mReaderThread.start();
            result = true;
        }
        return result;
    }

    @Override
    protected boolean stopReaderThread() {
        boolean result = false;

        // Returns true only if a thread reference was held. Dropping the adapter afterwards makes
        // both isReady and isConnected false, so later command methods report an error instead of
        // queueing.
        if (mReaderThread != null) {
            mReaderThread = null;
            result = true;
        }

        if (mPinPlusAdapter != null) {
            mPinPlusAdapter.stop();
            mPinPlusAdapter = null;
        }

        return result;
    }

    @Override
    public boolean isReady() {
        // The reader state comes from the base class, so a connected adapter alone is not enough
        // to accept commands.
        return mPinPlusAdapter != null && mReaderState == ReaderState.STATE_STARTED;
    }

    @Override
    public boolean isConnected() {
        return mPinPlusAdapter != null && mPinPlusAdapter.isTransportConnected();
    }

    /**
     * Returns false only when the put into the thread's queue is interrupted. When the device is
     * not ready it still returns true, because the error has already gone to onCardReaderError.
     */
    private boolean queueReaderCommand(BaseReaderCommand readerCommand) {
        boolean retValue;

        try {
            if (!isReady()) {
                // The failure is reported through onCardReaderError
                onCardReaderError(PinPlusReaderError.GENERAL_ERROR);
                retValue = true;
            } else {
                // The thread's queue is an unbounded LinkedBlockingQueue, so this call does not
                // wait for free space.
                mReaderThread.queue(readerCommand);
                retValue = true;
            }
        } catch (InterruptedException e) {
            retValue = false;
        }

        return retValue;
    }

    @Override
    public void onTransportReady() {
        // The manager is told about the device only once the transport reports ready.
        getManager().deviceAttached(this);
    }

    @Override
    public void onTransportError(PinPlusReaderError error) {
        onTransportError(error, null);
    }

    /**
     * Before the device is ready, a transport error counts as a failed detection: the device is
     * stopped and the manager is given null. After that point the error, together with any
     * responses collected so far, goes through the reader thread to the listener.
     */
    private void onTransportError(PinPlusReaderError error, List<ReaderResponse> readerResponses) {
        Log.e("onTransportError() " + error);

        if (!isReady()) {
            Log.i("Device not ready, failing detection");
            stop();
            getManager().deviceAttached(null);
        } else {
            mReaderThread.sendError(this, error, readerResponses);
        }
    }

    public void leaveProtectedMode(String data) {
        // The data must be valid Base64, since Base64.decode throws IllegalArgumentException
        // otherwise, and then nothing is queued.
        Base64.decode(data, Base64.DEFAULT);
        // The original string is sent as one message with a 5000 ms timeout, so its answer arrives
        // through onProcessedMessage like any processMessages call.
        CommandWithTimeout cmd = new CommandWithTimeout(data, 5 * 1000);
        processMessages(Collections.singletonList(cmd));
    }

    public boolean setComParameters(final int preCarrierMs, int rxDivider) {
        // The two values travel inside the command, and the reader thread hands them to the
        // adapter. The listener is told only that the call finished, not the returned bytes.
        SetComParamsCommand command = new SetComParamsCommand(ReaderCommandType.SetComParams, new OnReaderResponse(ReaderCommandType.SetComParams) {
            @Override
            public void onResult(byte[] result) {
                Base64.encodeToString(result, Base64.NO_WRAP);

                if (mListener != null) {
                    mListener.onSetComParams(PinPlusReaderDevice.this);
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        }, preCarrierMs, rxDivider);

        return queueReaderCommand(command);
    }

    public boolean deviceInfo() {

        BaseReaderCommand command = new BaseReaderCommand(ReaderCommandType.DeviceInfo, new OnReaderResponse(ReaderCommandType.DeviceInfo) {
            @Override
            public void onResult(byte[] result) {
                // The info is parsed and stored before the checks below, so getDeviceInfo in the
                // condition cannot return null here.
                mPinPlusDeviceInfo = new PinPlusDeviceInfo(new ReaderResponse(result));
                // The adapter is switched to the new EOM handling only for a GMX reader over
                // Bluetooth Smart whose firmware value is at least 0x01002408. This happens before
                // the listener is notified, so commands the listener queues in response already
                // see the adapter setting.
                if (mReaderParameters.getReaderType() == ReaderType.PINPLUS_GMX
                        && mReaderParameters.getConnectionMode() == ConnectionMode.BLUETOOTH_SMART
                        && getDeviceInfo().getFirmwareVersionInt() >= FIRST_FIRMWARE_WITH_NEW_EOM_SUPPORT) {
                    setNewEOMSupported();
                }
                if (mListener != null) {
                    mListener.onDeviceInfoReceived(PinPlusReaderDevice.this);
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        });

        return queueReaderCommand(command);
    }

    public boolean enterProtectedMode() {
        BaseReaderCommand command = new BaseReaderCommand(ReaderCommandType.EnterProtectedMode, new OnReaderResponse(ReaderCommandType.EnterProtectedMode) {
            @Override
            public void onResult(byte[] result) {
                if (mListener != null) {
                    mListener.onEnteredProtectedMode(PinPlusReaderDevice.this, new ReaderResponse(result));
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        });

        return queueReaderCommand(command);
    }

    public boolean echo(byte[] message, int responseLength) {
        BaseReaderCommand command = new EchoCommand(message, responseLength, new OnReaderResponse(ReaderCommandType.Echo) {
            @Override
            public void onResult(byte[] result) {
                // A response that fails the status check goes straight to the listener's onError
                // with the raw response and GENERAL_ERROR, not through the reader thread.
                if (Utils.responseSuccessful(result)) {
                    if (mListener != null) {
                        mListener.onEchoResult(PinPlusReaderDevice.this, new ReaderResponse(result));
                    }
                } else {
                    Log.e("Echo Command failed: " + HexUtils.bsToString(result, false));
                    if (mListener != null) {
                        mListener.onError(PinPlusReaderDevice.this,
                                Collections.singletonList(new ReaderResponse(result)),
                                PinPlusReaderError.GENERAL_ERROR);
                    }
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        });

        return queueReaderCommand(command);
    }

    public boolean prepareFileLoad(byte[] fileName) {
        BaseReaderCommand command = new PayloadCommand(ReaderCommandType.PrepareFileLoad, fileName, new OnReaderResponse(ReaderCommandType.PrepareFileLoad) {
            @Override
            public void onResult(byte[] result) {
                if (Utils.responseSuccessful(result)) {
                    if (mListener != null) {
                        mListener.onPrepareFileLoadResult(PinPlusReaderDevice.this);
                    }
                } else {
                    Log.e("Prepare file load failed: " + HexUtils.bsToString(result, false));
                    if (mListener != null) {
                        mListener.onError(PinPlusReaderDevice.this,
                                Collections.singletonList(new ReaderResponse(result)),
                                PinPlusReaderError.GENERAL_ERROR);
                    }
                }
            }

            // Transport failures for this command bypass onTransportError. They are always
            // reported as GENERAL_ERROR through the reader thread, and only logged when no thread
            // exists.
            @Override
            public void onError(PinPlusReaderError error) {
                Log.e("Error: " + error);
                if (mReaderThread != null) {
                    mReaderThread.sendError(PinPlusReaderDevice.this, PinPlusReaderError.GENERAL_ERROR);
                }
            }
        });

        return queueReaderCommand(command);
    }

    /**
     * isLast marks the final block of a file. Both a failed status and a transport error are
     * reported as GENERAL_ERROR through the reader thread, without the response bytes.
     */
    public boolean loadFile(byte[] dataToLoad, final boolean isLast) {
        BaseReaderCommand command = new LoadFileCommand(dataToLoad, isLast, new OnReaderResponse(ReaderCommandType.LoadFile) {
            @Override
            public void onResult(byte[] result) {
                if (Utils.responseSuccessful(result)) {
                    if (mListener != null) {
                        mListener.onLoadFileResult(PinPlusReaderDevice.this);
                    }
                } else {
                    Log.e("Load file failed: " + HexUtils.bsToString(result, false));
                    if (mReaderThread != null) {
                        mReaderThread.sendError(PinPlusReaderDevice.this, PinPlusReaderError.GENERAL_ERROR);
                    }
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                Log.e("Exception: " + error);
                if (mReaderThread != null) {
                    mReaderThread.sendError(PinPlusReaderDevice.this, PinPlusReaderError.GENERAL_ERROR);
                }
            }
        });

        return queueReaderCommand(command);
    }

    public boolean waitForCard() {
        BaseReaderCommand command = new BaseReaderCommand(ReaderCommandType.WaitForCard, new OnReaderResponse(ReaderCommandType.WaitForCard) {
            @Override
            public void onResult(byte[] result) {
                if (mListener != null) {
                    mListener.onWaitingForCardResultPinPlus(PinPlusReaderDevice.this, new ReaderResponse(result));
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        });

        return queueReaderCommand(command);
    }

    public boolean cardStatus() {
        BaseReaderCommand command = new BaseReaderCommand(ReaderCommandType.CardStatus, new OnReaderResponse(ReaderCommandType.CardStatus) {
            @Override
            public void onResult(byte[] result) {
                if (mListener != null) {
                    mListener.onCardStatusResult(PinPlusReaderDevice.this, new ReaderResponse(result));
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        });

        return queueReaderCommand(command);
    }

    public boolean initTransaction() {
        BaseReaderCommand command = new BaseReaderCommand(ReaderCommandType.InitTransaction,new OnReaderResponse(ReaderCommandType.InitTransaction) {
            @Override
            public void onResult(byte[] result) {
                // The InitTransaction answer is delivered as a one-element list through
                // onProcessedMessage, the same listener path that processMessages uses.
                if (mListener != null) {
                    mListener.onProcessedMessage(PinPlusReaderDevice.this, Collections.singletonList(new ReaderResponse(result)));
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        });

        return queueReaderCommand(command);
    }

    /**
     * Bypasses the command queue and calls the adapter on the caller's thread with the caller's
     * own callback. It throws NullPointerException if the adapter has not been created or has been
     * stopped.
     */
    public void displayTextInsertCard(OnReaderResponse onReaderResponse) {
        mPinPlusAdapter.displayTextInsertCard(onReaderResponse);
    }

    public boolean displayTextPleaseWait() {
        BaseReaderCommand command = new BaseReaderCommand(ReaderCommandType.DisplayTextPleaseWait, new OnReaderResponse(ReaderCommandType.DisplayTextPleaseWait) {
            @Override
            public void onResult(byte[] result) {
                if (mListener != null) {
                    mListener.onDisplayTextPleaseWait(PinPlusReaderDevice.this);
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        });

        return queueReaderCommand(command);
    }

    public boolean processMessages(List<String> messages, List<Integer> timeouts) {
        // Utils.merge pairs each message string with its timeout before the shared private
        // overload is used.
        return processMessages(Utils.merge(messages, timeouts));
    }

    public boolean processMessage(byte[] message, int timeout) {
        return processMessages(Collections.singletonList(new CommandWithTimeout(message, timeout)));
    }

    /**
     * All messages share one command and one callback, and responses accumulate in a list. For
     * example, with three messages the listener fires once, after the third response, with a
     * three-entry list. On an error, the responses received so far are passed along.
     */
    private boolean processMessages(List<CommandWithTimeout> messages) {
        final List<ReaderResponse> readerResponseWithStatuses = new ArrayList<>();

        OnReaderResponse callback = new OnReaderResponse(ReaderCommandType.ProcessMessage) {
            @Override
            public void onResult(byte[] result) {
                ReaderResponse readerResponse = new ReaderResponse(result);
                readerResponseWithStatuses.add(readerResponse);
                // Only report once every queued message has been answered
                if (readerResponseWithStatuses.size() == messages.size()) {
                    if (mListener != null) {
                        mListener.onProcessedMessage(PinPlusReaderDevice.this, readerResponseWithStatuses);
                    }
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error, readerResponseWithStatuses);
            }
        };

        final ProcessMessageCommand command = new ProcessMessageCommand(callback, messages);

        return queueReaderCommand(command);
    }

    public void setUnprotectedCommands(List<UnprotectedCommand> commands) {
        // Fails fast with IllegalStateException rather than a NullPointerException when called
        // before attachDevice or after stopReaderThread.
        if (mPinPlusAdapter == null) {
            throw new IllegalStateException("PinPlusAdapter is null");
        }
        mPinPlusAdapter.setUnprotectedCommands(commands);
    }

    public ConnectionMode getConnectionMode() {
        if (mPinPlusAdapter == null) {
            throw new IllegalStateException("PinPlusAdapter is null");
        }
        return mPinPlusAdapter.getConnectionMode();
    }

    /**
     * Called from the device-info callback, so it throws if the adapter was stopped while that
     * command was in flight.
     */
    private void setNewEOMSupported() {
        if (mPinPlusAdapter == null) {
            throw new IllegalStateException("PinPlusAdapter is null");
        }
        mPinPlusAdapter.setNewEOMSupported();
    }

    @Override
    public int getBatteryLevel() {
        // Uses the reader's reported battery percentage once device info exists, otherwise the
        // base class value.
        return getPinPlusDeviceInfo() != null ? getPinPlusDeviceInfo().getBatteryStatePercent() : super.getBatteryLevel();
    }

    /**
     * Lowest firmware value, compared as an int, for which the new EOM handling is turned on.
     */
    public final static int FIRST_FIRMWARE_WITH_NEW_EOM_SUPPORT = 0x01002408;
}
