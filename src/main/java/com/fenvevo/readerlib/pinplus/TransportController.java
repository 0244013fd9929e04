/*
 * Runs the request and response protocol with a PinPlus card reader over a pluggable transport,
 * one command at a time. prepare() builds the shared instance, arms an initialization timer and
 * gets a transport from TransportFactory, which then calls back through the TransportListener
 * methods. sendData() waits on a latch until the previous exchange or the initialization has
 * ended, sends the frame and arms an ACK timer. Incoming frames are parsed and routed as ACK,
 * NACK, notification, error or final response, each one moving mTransportState on. A
 * CommunicationFailedException from a state transition ends in a fatal error that goes to the
 * pending callback or to the listener.
 */
package com.fenvevo.readerlib.pinplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;

import com.squareup.otto.Bus;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.model.PinPlusUnsolicitedMessage;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransport;
import com.fenvevo.readerlib.pinplus.transport.TransportListener;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.concurrent.CountDownLatch;

/**
 * A single shared instance is kept in sInstance, and it is its own TransportListener, so every
 * transport callback lands here and drives mTransportState.
 */
public class TransportController implements TransportListener {

    /**
     * Callbacks to the owner: onTransportReady once the transport is up, and onTransportError for
     * an initialization timeout or for a fatal error when no command callback is pending.
     */
    public interface TransportControllerListener {
        void onTransportReady();
        void onTransportError(PinPlusReaderError error);
    }

    /**
     * Package-visible for tests; it also stores itself in sInstance, so getInstance() returns a
     * test-built controller. It registers with the event bus only when one exists, and it does not
     * call init(), so no timer is armed and no transport exists yet.
     */
    @VisibleForTesting
    TransportController(Context context, ReaderParameters readerParameters, TransportControllerListener listener) {
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's context.
        mContext = context.getApplicationContext();
        // Bound to the looper of the constructing thread; every timer and posted resend runs
        // there, and new Handler() throws on a thread without a Looper.
        mHandler = new Handler();
        sInstance = this;
        mReaderParameters = readerParameters;
        mEventBus = CardReaderManager.getInstance().getEventBus();

        if (mEventBus != null) {
            mEventBus.register(this);
        }

        mReaderQualityIndicatorCollector = new ReaderQualityIndicatorCollector(mEventBus);
        mListener = listener;
    }

    /**
     * After stop() clears the instance this throws again until the next prepare().
     */
    public static TransportController getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("You must call prepare() before using this method.");
        }
        return sInstance;
    }

    /**
     * Only one controller may exist, so a second prepare() without stop() in between throws.
     */
    public static void prepare(final Context context, final ReaderParameters readerParameters,
                               TransportControllerListener listener) {
        if (sInstance != null) {
            throw new IllegalStateException("Can not prepare, transport already initialized");
        }
        sInstance = new TransportController(context, readerParameters, listener);
        sInstance.init();
    }

    /**
     * The init timer is armed before the transport is created, so a transport that never calls
     * onTransportReady still ends in InitializationErrorAction. The new latch holds sendData()
     * back until onTransportReady counts it down.
     */
    protected void init() {
        installInitTimeout();
        mBarrier = new CountDownLatch(1);
        mPinPlusTransport = TransportFactory.getTransport(mContext, this, mReaderParameters);
    }

    @Override
    public void installInitTimeout() {
        installInitializationErrorAction();
    }

    /**
     * Blocks the calling thread until the previous exchange is released by a response, a
     * communication failure or transport readiness. If interrupted while waiting, it logs and
     * returns without sending and without registering the callback.
     */
    public void sendData(final byte[] data, final OnReaderResponse onReaderResponse,
                         final int timeoutMilliseconds) {
        new StringBuilder("sendData() ").append(onReaderResponse);
        try {
            new StringBuilder("mBarrier.await(): SQN: ").append(getSequenceNumber(data));
            mBarrier.await();
            new StringBuilder("mBarrier.await() done. SQN: ").append(getSequenceNumber(data));
            // A new latch is made right after the wait, so the next sendData() blocks until this
            // command has finished.
            mBarrier = new CountDownLatch(1);
        } catch (InterruptedException ex) {
            Log.e("InterruptedException: " + ex);
            return;
        }
        // The bytes are kept for resendCommand(), and byte 3 becomes the sequence number that
        // replies are checked against.
        mLastMessage = data;
        setTransportState(mTransportState.send());
        setOnReaderResponse(onReaderResponse);
        mLastSequenceNumber = getSequenceNumber(data);
        mResponseTimeoutMilliseconds = timeoutMilliseconds;
        BaseMessage msg = new BaseMessage(data, true);
        // Opens the quality event, which handleResponse() or onFatalError() closes.
        mReaderQualityIndicatorCollector.startRecordingEvent(msg);

        // The ACK timer is posted before the send; if the order were reversed, a fast ACK could
        // cancel nothing and the timer would still fire later.
        installAcknowledgeTimeoutAction(data);
        // Clears a mute left by a broken cable frame, so the reply to this command is processed.
        acceptAllAudioInput();
        new StringBuilder("lib.sendData(): ").append(HexUtils.bsToString(data, false))
                .append(" timeout: ").append(timeoutMilliseconds);

        mPinPlusTransport.sendData(data);
    }

    @Override
    public void onMessageSent(String msgId) {
    }

    /**
     * Checks run in a set order: frames are dropped while input is muted or the state is IDLE or
     * STOPPED, then parsed, then sequence-checked before dispatch by type. Because of this order,
     * a frame for another command never touches the timers.
     */
    @Override
    public void onReceive(byte[] message) {
        if (mIgnoreAudioInput) {
            return;
        }

        if (mTransportState == TransportState.IDLE || mTransportState == TransportState.STOPPED) {
            Log.e("Ignoring response received in " + mTransportState);
            return;
        } else {
            new StringBuilder("Message received: ").append(HexUtils.bsToString(message, false));
        }

        final BaseMessage msg;

        try {
            msg = new BaseMessage(message, true);
        } catch (final PinPlusParseErrorException e) {
            Log.e("Invalid message received: " + e.getMessage());
            handleBrokenMessage(message);
            return;
        }

        // A mismatched frame is still handled as a response when it is a general error, so the
        // waiting callback gets it and the latch is released; any other mismatch counts as a
        // broken response.
        if (!checkSequenceNumber(msg)) {
            Log.e("Wrong sequence number: Expected: " + mLastSequenceNumber
                    + ", received: " + getSequenceNumber(message));

            if (msg.isGeneralError()) {
                handleResponse(message);
            } else {
                handleInvalidMessage();
            }
            return;
        }

        // Notifications leave the timers and the latch alone, so the pending command keeps
        // waiting.
        if (msg.isUnsolicitedMessage()) {
            handleUnsolicitedMessage(msg);
            return;
        }

        if (msg.isAck()) {
            handleAck(msg);
            return;
        }

        if (msg.isNack()) {
            handleNack();
            return;
        }

        if (msg.isRecoverableError()) {
            handleInvalidMessage();
            return;
        }

        // Whatever is left is taken as the final answer to the outstanding command.
        handleResponse(message);
    }

    /**
     * Stops both timers, closes the quality event, and passes the payload with its framing removed
     * to the pending callback. The callback is then cleared, so a late duplicate is only logged.
     * The finally block releases the latch even if the callback throws; without it, the next
     * sendData() would block forever.
     */
    private void handleResponse(final byte[] message) {
        cancelResponseTimeoutAction();
        cancelAcknowledgeTimeoutActions();

        setTransportState(mTransportState.responseReceived());
        ReaderQualityIndicator readerQualityIndicator = mReaderQualityIndicatorCollector.finishRecordingEvents(message);
        mReaderQualityIndicatorCollector.sendEvent(readerQualityIndicator, message);

        try {
            if (mOnReaderResponse != null) {
                new StringBuilder("Sending response to callback: ").append(HexUtils.bsToString(message));
                mOnReaderResponse.onResult(Utils.removeFrame(message));
                setOnReaderResponse(null);
            } else {
                Log.e(new StringBuilder("Unexpected response received: ")
                          .append(message != null ? HexUtils.bsToString(message) : "No Data").toString());
            }
        } finally {
            mBarrier.countDown();
        }
    }

    /**
     * A payload with no readable notification ID is dropped silently. Otherwise the notification
     * is posted to the bus on the main looper, so subscribers run on the UI thread whichever
     * thread delivered the frame.
     */
    private void handleUnsolicitedMessage(final BaseMessage msg) {
        int notificationId;
        try {
            notificationId = PinPlusUnsolicitedMessage.getNotificationIdFromPayload(msg.getPayload());
        } catch (IllegalArgumentException e) {
            return;
        }
        final PinPlusUnsolicitedMessage unsolicitedMessage = new PinPlusUnsolicitedMessage(msg.getCommandId(), notificationId);
        switch (unsolicitedMessage.getNotificationId()) {
            case 0x01:
            case 0x02:
                break;
            default:
                new StringBuilder("Unknown notification ID").append(unsolicitedMessage.getNotificationId());
        }
        // deliver the notification on the main thread via the event bus
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mEventBus != null) {
                    mEventBus.post(unsolicitedMessage);
                }
            }
        });
    }

    /**
     * An unparseable frame counts as a broken response at once on links other than cable. On
     * cable, the ACK timer is cancelled, and the break is counted only after a delay computed from
     * the frame. Input stays muted until sendData(), resendCommand() or sendNack() calls
     * acceptAllAudioInput().
     */
    private void handleBrokenMessage(final byte[] message) {
        if (getConnectionMode() != ConnectionMode.CABLE) {
            handleInvalidMessage();
        } else {
            mIgnoreAudioInput = true; //we ignore everything until the garbage timeout is handled

            cancelAcknowledgeTimeoutActions();

            installAudioGarbageDelayAction(message);
        }
    }

    /**
     * The state machine decides how to recover from a broken reply; if it gives up by throwing
     * CommunicationFailedException, the fatal path runs. The error is counted only while a quality
     * event is open.
     */
    private void handleInvalidMessage() {
        try {
            mTransportState = mTransportState.brokenResponseReceived();
            setTransportState(mTransportState);
        } catch (CommunicationFailedException e) {
            handleCommunicationFailedException(e);
        }
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseErrorsReceived();
        }
    }

    /**
     * Counts the NACK, then lets the state machine choose recovery; a CommunicationFailedException
     * leads to the fatal path.
     */
    private void handleNack() {
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseNacksReceived();
        }
        try {
            setTransportState(mTransportState.nackReceived());
        } catch (CommunicationFailedException e) {
            handleCommunicationFailedException(e);
        }
    }

    /**
     * Repeats mLastMessage with a fresh ACK timer. The send itself is posted to the handler, so it
     * runs on the handler thread after the current call returns, and the resend is counted only if
     * an event is still open then.
     */
    protected void resendCommand() {
        resetAcknowledgeTimeoutAction(mLastMessage);
        acceptAllAudioInput();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new StringBuilder("ResendCommand: ").append(HexUtils.bsToString(mLastMessage, false));
                mPinPlusTransport.sendData(mLastMessage);
                if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                    mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseResends();
                }
            }
        });
    }


    /**
     * Frames a fixed command with the current sequence number, cancels the ACK timer and restarts
     * the response timer with mResponseTimeoutMilliseconds. The send is posted to the handler, as
     * in resendCommand().
     */
    protected void sendNack() {
        final byte[] message = Utils.getFramedCommand(HexUtils.stringToBytes("0004FF8001FFF8"), mLastSequenceNumber);
        cancelAcknowledgeTimeoutActions();
        resetResponseTimeoutAction();
        acceptAllAudioInput();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPinPlusTransport.sendData(message);
                if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                    mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseNackSent();
                }
            }
        });
    }

    /**
     * Switches from waiting for an ACK to waiting for the response by stopping the ACK timer and
     * starting the response timer. The acknowledged sequence number is stored because
     * checkSequenceNumber() checks later NACKs against it.
     */
    private void handleAck(final BaseMessage msg) {
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseAcksReceived();
        }
        cancelAcknowledgeTimeoutActions();
        resetResponseTimeoutAction();
        setTransportState(mTransportState.ackReceived());
        mLastAckedSequenceNumber = msg.getSequenceNumber();
    }

    private void acceptAllAudioInput() {
        mIgnoreAudioInput = false;
    }

    /**
     * Example: after sending SQN 5 and getting an ACK for 5, a response with 5 passes and one with
     * 4 fails. A NACK passes only if it carries 5, the last acknowledged value, not the last sent
     * one.
     */
    private boolean checkSequenceNumber(final BaseMessage msg) {
        final int messageSQN = msg.getSequenceNumber();
        if (msg.isNack()) {
            return mLastAckedSequenceNumber == messageSQN;
        } else {
            return mLastSequenceNumber == messageSQN;
        }
    }

    /**
     * Reads byte 3 as unsigned, so 0xFE gives 254 rather than -2; a frame shorter than four bytes
     * throws ArrayIndexOutOfBoundsException.
     */
    private int getSequenceNumber(final byte[] data) {
        return Utils.unsignedByte(data[3]);
    }


    /**
     * Cancels the init timer and notifies the owner before releasing the latch, so a sendData()
     * that is already waiting goes on only after the owner has heard.
     */
    @Override
    public void onTransportReady() {
        cancelInitializationErrorAction();
        setTransportState(mTransportState.transportReady());
        mListener.onTransportReady();
        mBarrier.countDown();
    }

    @Override
    public void onTransportDisconnected() {
        onFatalError(PinPlusReaderError.TRANSPORT_DISCONNECTED);
    }

    /**
     * A non-fatal transport error is treated like a broken reply and goes through the same
     * recovery and error count.
     */
    @Override
    public void onTransportError() {
        handleInvalidMessage();
    }

    @Override
    public void onFatalTransportError() {
        onFatalError(PinPlusReaderError.TRANSPORT_ERROR);
    }

    /**
     * Before the transport is ready, it cancels the init timer and posts the initialization error
     * at once, so that error runs a single time. Later, unless stopped, it closes the open quality
     * event with the error code. The error then goes to the pending callback, or to the listener
     * when none is pending. The listener is then cleared, so this path reports no further errors
     * to it.
     */
    private synchronized void onFatalError(final PinPlusReaderError error) {
        if (mTransportState == TransportState.NOT_READY) {
            cancelInitializationErrorAction();
            mHandler.post(mInitializationErrorAction);
        } else {

            if (mTransportState != TransportState.STOPPED) {
                Log.e("onFatalError() " + error);

                if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                    mReaderQualityIndicatorCollector.getCurrentEventBuilder().setErrorCode(error.getErrorCode());
                    ReaderQualityIndicator readerQualityIndicator = mReaderQualityIndicatorCollector.finishRecordingEvents(null);
                    mReaderQualityIndicatorCollector.sendEvent(readerQualityIndicator, null);
                }

                if (mOnReaderResponse != null) {
                    mOnReaderResponse.onError(error);
                    setOnReaderResponse(null);
                } else if (mListener != null) {
                    mListener.onTransportError(error);
                }

                mListener = null;
            }
        }
    }

    @Override
    public void cancelInitTimeout() {
        cancelInitializationErrorAction();
    }

    @VisibleForTesting
    TransportState getTransportState() {
        return mTransportState;
    }

    /**
     * Injects a transport without init(). Like init() it makes a fresh latch, but it arms no init
     * timer, so sendData() waits for onTransportReady.
     */
    public void setYouTransactorService(PinPlusTransport transport) {
        mBarrier = new CountDownLatch(1);
        mPinPlusTransport = transport;
    }

    /**
     * Cancels both timers, resets to IDLE with cleared counters, reports TRANSMISSION_ERROR and
     * releases the latch so the next sendData() is not stuck. IDLE is neither NOT_READY nor
     * STOPPED, so onFatalError takes its reporting branch, and onReceive drops frames until the
     * next send.
     */
    private void handleCommunicationFailedException(final CommunicationFailedException e) {
        Log.e("handleCommunicationFailedException() " + e.getMessage());
        cancelAcknowledgeTimeoutActions();
        cancelResponseTimeoutAction();
        setTransportState(TransportState.IDLE.resetCommunicationErrorCounters());
        onFatalError(PinPlusReaderError.TRANSMISSION_ERROR);
        mBarrier.countDown();
    }

    /**
     * Removes every pending timer and posted send, and marks STOPPED so that onReceive and
     * onFatalError ignore anything that still arrives. It clears the instance so prepare() can run
     * again, then cleans up the transport.
     */
    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
        setTransportState(TransportState.STOPPED);
        sInstance = null;
        mPinPlusTransport.cleanup();
    }


    private void setOnReaderResponse(final OnReaderResponse onReaderResponse) {
        new StringBuilder("setOnReaderResponse():").append(onReaderResponse);
        mOnReaderResponse = onReaderResponse;
    }

    public void setTransportState(final TransportState newTransportState) {
        new StringBuilder().append(mTransportState.name()).append(" -> ").append(newTransportState);
        mTransportState = newTransportState;
    }

    //Timeouts
    private static final int ACK_BASE_TIMEOUT_MS = 2500;
    /**
     * Together with the base value, this sets the ACK wait in calculateAcknowledgeTimeout().
     */
    private static final int ACK_PER_BYTE_TIMEOUT_MS = 50;
    /**
     * Initialization limits, picked in installInitializationErrorAction() from the reader kind and
     * the link.
     */
    private static final int INIT_TIMEOUT_MS = 5000;
    private static final int INIT_TIMEOUT_WUBLE = 6000;
    private static final int INIT_TIMEOUT_PINCSR_MS = 20000;
    private static final int INIT_TIMEOUT_AIR_BT_CLASSIC = 10000;
    private static final int INIT_TIMEOUT_AIR_BT_SMART = 20000;

    private final ReaderParameters mReaderParameters;
    private final Bus mEventBus;
    private final Context mContext;
    private final Handler mHandler;
    private ReaderQualityIndicatorCollector mReaderQualityIndicatorCollector;
    /**
     * The response wait passed to sendData(), used each time the response timer is re-armed after
     * an ACK or a NACK.
     */
    private int mResponseTimeoutMilliseconds;
    /**
     * Sequence number of the command in flight, taken from byte 3 of the frame.
     */
    private int mLastSequenceNumber;
    /**
     * Last sequence number seen in an ACK, the only value a NACK is accepted with.
     */
    private int mLastAckedSequenceNumber;
    private TransportControllerListener mListener;
    /**
     * Latch that lets only one command run at a time: a fresh one is made for each exchange and
     * counted down when the exchange ends.
     */
    private CountDownLatch mBarrier;
    /**
     * Callback for the command in flight; null when no command is waiting, in which case fatal
     * errors go to mListener.
     */
    private OnReaderResponse mOnReaderResponse;
    private PinPlusTransport mPinPlusTransport;
    private byte[] mLastMessage;

    /**
     * Volatile so that a mute set or cleared on one thread is seen by the thread that delivers
     * onReceive.
     */
    private volatile boolean mIgnoreAudioInput;

    private static TransportController sInstance;

    /**
     * The timer runnables are single instances so that removeCallbacks can find and cancel them by
     * identity.
     */
    private AcknowledgeTimeoutAction mAcknowledgeTimeoutAction = new AcknowledgeTimeoutAction();
    private ResponseTimeoutAction mResponseTimeoutAction = new ResponseTimeoutAction();
    private InitializationErrorAction mInitializationErrorAction = new InitializationErrorAction();
    private AudioGarbageTimeoutAction mAudioGarbageDelayAction = new AudioGarbageTimeoutAction();
    private TransportState mTransportState = TransportState.NOT_READY.resetCommunicationErrorCounters();

    /**
     * A PinCSR reader gets 20000 ms whatever its type. Otherwise a Wuble reader gets 6000, a
     * PINPLUS_AIR reader gets 10000 over Bluetooth Classic and 20000 over any other mode, and any
     * other reader gets 5000.
     */
    private void installInitializationErrorAction() {
        long timeout = INIT_TIMEOUT_PINCSR_MS;
        if (!mReaderParameters.isPinCSR()) {
            if (mReaderParameters.isWubleReader()) {
                timeout = INIT_TIMEOUT_WUBLE;
            } else if (mReaderParameters.getReaderType() == ReaderType.PINPLUS_AIR){
                if (mReaderParameters.getConnectionMode() == ConnectionMode.BLUETOOTH_CLASSIC) {
                    timeout = INIT_TIMEOUT_AIR_BT_CLASSIC;
                } else {
                    timeout = INIT_TIMEOUT_AIR_BT_SMART;
                }
            } else {
                timeout = INIT_TIMEOUT_MS;
            }
        }

        mHandler.postDelayed(mInitializationErrorAction, timeout);
    }

    private void cancelInitializationErrorAction() {
        mHandler.removeCallbacks(mInitializationErrorAction);
    }

    private void installAcknowledgeTimeoutAction(final byte[] data) {
        new StringBuilder("installAcknowledgeTimeoutAction(): ").append(calculateAcknowledgeTimeout(data));
        mHandler.postDelayed(mAcknowledgeTimeoutAction, calculateAcknowledgeTimeout(data));
    }

    private void cancelAcknowledgeTimeoutActions() {
        mHandler.removeCallbacks(mAcknowledgeTimeoutAction);
    }

    /**
     * Cancelling first keeps a single ACK timer pending for the resent frame.
     */
    private void resetAcknowledgeTimeoutAction(final byte[] data) {
        cancelAcknowledgeTimeoutActions();
        installAcknowledgeTimeoutAction(data);
    }

    private void installResponseTimeoutAction() {
        new StringBuilder("installResponseTimeoutAction():  ").append(mResponseTimeoutMilliseconds);
        mHandler.postDelayed(mResponseTimeoutAction, mResponseTimeoutMilliseconds);
    }

    private void cancelResponseTimeoutAction() {
        mHandler.removeCallbacks(mResponseTimeoutAction);
    }

    private void resetResponseTimeoutAction() {
        cancelResponseTimeoutAction();
        installResponseTimeoutAction();
    }

    /**
     * The delay comes from the broken frame itself through Utils.getBrokenMessageTimeoutMS.
     */
    private void installAudioGarbageDelayAction(final byte[] message) {
        new StringBuilder("installAudioGarbageDelayAction():  ").append(Utils.getBrokenMessageTimeoutMS(message));
        mHandler.postDelayed(mAudioGarbageDelayAction, Utils.getBrokenMessageTimeoutMS(message));
    }

    private void cancelAudioGarbageDelayAction() {
        mHandler.removeCallbacks(mAudioGarbageDelayAction);
    }

    public boolean isDeviceConnected() {
        return mPinPlusTransport.isConnected();
    }

    /**
     * Only the GMX Bluetooth Smart transport takes this setting; for any other transport the call
     * does nothing.
     */
    public void setNewEOMSupported() {
        if (mPinPlusTransport instanceof BtSmartGmxTransport)
            ((BtSmartGmxTransport) mPinPlusTransport).setNewEOMSupported();
    }

    public ConnectionMode getConnectionMode() {
        return mReaderParameters.getConnectionMode();
    }

    //test methods
    protected ReaderQualityIndicatorCollector getReaderQualityIndicatorCollector() {
        return mReaderQualityIndicatorCollector;
    }

    /**
     * Example: a 20-byte frame waits 2500 + 20 × 50 = 3500 ms; a null frame gives 0, so the ACK
     * timer runs as soon as the handler is free.
     */
    protected static long calculateAcknowledgeTimeout(final byte[] message) {
        return (message == null) ? 0 : (ACK_BASE_TIMEOUT_MS + message.length * ACK_PER_BYTE_TIMEOUT_MS);
    }

    /**
     * Runs when no ACK came in time; the state machine picks the next step, and a
     * CommunicationFailedException leads to the fatal path before the timeout is counted.
     */
    private class AcknowledgeTimeoutAction implements Runnable {
        @Override
        public void run() {
            try {
                setTransportState(mTransportState.acknowledgeTimeout());
            } catch (CommunicationFailedException e) {
                handleCommunicationFailedException(e);
            }
            if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseAckTimeouts();
            }
        }
    }

    /**
     * Runs when no response followed the ACK or NACK within mResponseTimeoutMilliseconds, and is
     * handled the same way as an ACK timeout.
     */
    private class ResponseTimeoutAction implements Runnable {
        @Override
        public void run() {
            try {
                setTransportState(mTransportState.responseTimeout());
            } catch (CommunicationFailedException e) {
                handleCommunicationFailedException(e);
            }
            if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseResponseTimeouts();
            }
        }
    }

    /**
     * Runs on an initialization timeout, or when a fatal error comes in NOT_READY; in both cases
     * it reports TRANSPORT_ERROR to the owner, whatever the original error was.
     */
    private class InitializationErrorAction implements Runnable {
        @Override
        public void run() {
            setTransportState(mTransportState.initializationError());
            mListener.onTransportError(PinPlusReaderError.TRANSPORT_ERROR);
        }
    }

    /**
     * Counts the broken cable frame once the delay has passed; input stays muted until the next
     * send.
     */
    private class AudioGarbageTimeoutAction implements Runnable {
        @Override
        public void run() {
            handleInvalidMessage();
        }
    }
}
