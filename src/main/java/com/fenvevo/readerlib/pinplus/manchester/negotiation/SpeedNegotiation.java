/*
 * Runs a step-by-step speed negotiation with a PIN+ reader as a state machine. Every send goes
 * through mDevice.processMessage, and the owner must feed the reader's replies back into
 * onResponse or onError, which choose the next step from mState. Each send also pushes a
 * SpeedNegotiationInfo snapshot onto mInfoQueue; each ReaderQualityIndicatorEvent arriving on the
 * Otto bus pops the oldest snapshot, so events pair with sends in order. Reader-to-phone speed is
 * changed by sending a set-communication-parameters command, phone-to-reader speed by changing the
 * native wrapper's sample-rate divider. Every Callback method is posted to the main looper.
 */
package com.fenvevo.readerlib.pinplus.manchester.negotiation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.pinplus.PinPlusAdapter;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.NegotiationParameters;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.SpeedNegotiationInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.utils.HexUtils;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The SpeedNegotiation class tries to find the optimal frequency for communication with a card reader.
 * The class wraps a {@link PinPlusReaderDevice} and handles responses from the reader through
 * {@link #onResponse(List)} and {@link #onError(List)}.
 * To start the protocol initially call {@link #newNegotiatedPinPlusReaderDevice(PinPlusReaderDevice, ReaderParameters, NegotiationParameters, Callback)} and
 * to abort the negotiation call {@link #abort()}.
 * <p>
 * The start and stop dividers are taken from {@link NegotiationParameters}.
 * The negotiation protocol consists of a couple of steps.
 * <ol>
 * <li>Reset the reader communication parameters to the start dividers.</li>
 * <li>Fetch the initial device info from the reader.</li>
 * <li>The reader->phone divider is decreased step by step until the stop divider is reached
 * or the reader does not respond anymore, in which case the divider is raised again.</li>
 * <li>With this divider the negotiation runs echo tests with growing payloads.</li>
 * <li>The phone->reader divider is then decreased step by step until the stop divider is reached
 * or the communication fails, in which case the divider is raised again.</li>
 * <li>With this divider the negotiation runs echo tests with growing payloads.</li>
 * <li>Finally the device info is fetched again and the result is reported through the {@link Callback}.</li>
 * </ol>
 * <p>
 * <b>Caution:</b> If something went wrong and the reported frequency is 0 Hz the data
 * <b>has to be ignored!</b> .
 */
public class SpeedNegotiation {

    /**
     * Per-message timeout handed to processMessage: 30 seconds.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    private static final int TX_TEST_PAYLOAD_LENGTH_MIN = 16;

    private static final int RX_TEST_PAYLOAD_LENGTH_MIN = 16;

    /**
     * With a value of 2, the RX test runs one sweep up to the maximum payload plus two more sweeps
     * from the minimum before TX begins. TX_TEST_MAX_REPEATS works the same way.
     */
    private static final int RX_TEST_MAX_REPEATS = 2;

    private static final int TX_TEST_MAX_REPEATS = 2;

    /**
     * Every Callback invocation is posted here, so callbacks run after the state change that
     * triggered them, not inside it.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
    /**
     * Payloads double from 16 until they reach this size. Since 16 × 2^6 = 1024, a sweep starting
     * from 16 sends seven echoes.
     */
    private static final int RX_TEST_PAYLOAD_LENGTH_MAX = 1024;
    private static final int TX_TEST_PAYLOAD_LENGTH_MAX = 1024;

    private volatile ReaderParameters mParameters;
    private NegotiationParameters mNegotiationParameters;
    private final Context mContext;
    private final Bus mBus;
    private volatile PinPlusReaderDevice mDevice;
    private Callback mCallback;
    private volatile PinPlusDeviceInfo mPinPlusDeviceInfo;
    private volatile int mRxDivider;
    private volatile int mTxDivider;
    /**
     * Set once TX has lowered its divider; cleared by startTx. It gates the divider-max exit
     * condition in onResponse.
     */
    private boolean mTxDividerWasDecreased;
    private int mRxPayloadLength;
    private int mRxTestRepeats;
    private int mTxPayloadLength;
    private int mTxTestRepeats;
    /**
     * Read once in the constructor. Every divider-to-frequency conversion here uses this cached
     * value.
     */
    private volatile int mSampleRate;
    private volatile State mState;

    /**
     * FIFO of snapshots, one added per message sent. onReaderQualityIndicatorEvent polls it, and
     * resetCommParams clears it.
     */
    private final Queue<SpeedNegotiationInfo> mInfoQueue = new ConcurrentLinkedQueue<>();
    private NativeManchesterWrapper mManchesterWrapper;

    /**
     * Registers with the bus so onReaderQualityIndicatorEvent receives events. The state starts as
     * IDLE.
     */
    public SpeedNegotiation(Context context, Bus bus) {
        mContext = context;
        mState = State.IDLE;
        mSampleRate = ManchesterUtil.getDeviceSampleRate();
        mBus = bus;
        mBus.register(this);
    }

    /**
     * Only accepted in IDLE. It stores the device, callback and parameters, clears earlier device
     * info, loads the native wrapper, then starts with resetCommParams. The state leaves IDLE only
     * inside resetCommParams, so a failure loading the wrapper leaves the instance IDLE with the
     * new fields already stored.
     */
    public void newNegotiatedPinPlusReaderDevice(@NonNull PinPlusReaderDevice device,
                                                 @NonNull ReaderParameters parameters,
                                                 @NonNull NegotiationParameters negotiationParameters,
                                                 @NonNull Callback callback) throws RuntimeException {
        if (callback == null) {
            throw new IllegalArgumentException("Callback is null");
        }
        if (device == null) {
            throw new IllegalArgumentException("CardReaderDevice is null");
        }
        if (parameters == null) {
            throw new IllegalArgumentException("ReaderParameters is null");
        }
        if (negotiationParameters == null) {
            throw new IllegalArgumentException("NegotiationParameters is null");
        }
        if (mState != State.IDLE) {
            throw new IllegalStateException("Should be in state IDLE");
        }
        mDevice = device;
        mCallback = callback;
        mPinPlusDeviceInfo = null;
        mParameters = parameters;
        mNegotiationParameters = negotiationParameters;

        try {
            mManchesterWrapper = NativeManchesterWrapper.getInstance();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot access NativeManchesterWrapper");
        }

        resetCommParams();
    }

    /**
     * Returns false when already IDLE. Switching to IDLE makes any later onResponse or onError
     * fall into the default branch and only log. The snapshot is taken before posting, so
     * onAborted sees the dividers as they were at abort time.
     */
    public boolean abort() {
        if (mState != State.IDLE) {
            final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
            Log.e(String.format("Aborting SpeedNegotiation. Current State: %s Params: %s", mState, info));
            mState = State.IDLE;
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onAborted(mDevice, info);
                }
            });
            return true;
        }
        return false;
    }

    @Subscribe
    public void onReaderQualityIndicatorEvent(final ReaderQualityIndicatorEvent event) {
        // Pops the oldest pending snapshot. An empty queue means an event arrived without a
        // matching send, and it is only logged.
        final SpeedNegotiationInfo info = mInfoQueue.poll();
        if (info == null) {
            Log.e(String.format(
                    "onReaderQualityIndicatorEvent called but info queue is already empty. Event %s",
                    event));
        } else {
            String.format(
                    "onReaderQualityIndicatorEvent remainingQueueSize: %d INFO: %s EVENT: %s",
                    mInfoQueue.size(), info, event);
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onProcessedMessage(mDevice, info, event);
                }
            });
        }
    }

    /**
     * The snapshot is captured now, before posting. Callers set IDLE before calling this.
     */
    private void sendError(final Error error) {
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        String.format("Negotiation failed for device %s with info %s and Error %s", mDevice, info, error);
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onError(mDevice, info, error);
            }
        });
    }

    /**
     * Valid RX dividers range from the reader stop divider up to DEFAULT_RX_DIVIDER_MAX (40).
     * Anything outside ends the negotiation in IDLE with an error callback and returns false. For
     * example, with stop 4, dividers 4 to 40 pass, 3 gives RX_TOO_LOW and 41 gives RX_TOO_LARGE.
     */
    private boolean validateRxWithCallback(int rxDivider) {
        if (rxDivider < mNegotiationParameters.getReaderDividerStop()) {
            Log.e("RX: Error. Divider too low");
            mState = State.IDLE;
            sendError(Error.RX_TOO_LOW);
            return false;
        }
        if (rxDivider > ManchesterUtil.DEFAULT_RX_DIVIDER_MAX) {
            Log.e("RX: Error. Divider too large");
            mState = State.IDLE;
            sendError(Error.RX_TOO_LARGE);
            return false;
        }
        return true;
    }

    /**
     * Same rule for TX, with DEFAULT_TX_DIVIDER_MAX (20) as the upper bound.
     */
    private boolean validateTxWithCallback(int txDivider) {
        if (txDivider < mNegotiationParameters.getPhoneDividerStop()) {
            Log.e("TX: Error. Divider too low");
            mState = State.IDLE;
            sendError(Error.TX_TOO_LOW);
            return false;
        }
        if (txDivider > ManchesterUtil.DEFAULT_TX_DIVIDER_MAX) {
            Log.e("TX: Error. Divider too large");
            mState = State.IDLE;
            sendError(Error.TX_TOO_LARGE);
            return false;
        }
        return true;
    }

    /**
     * Begins the RX sweep at the given divider, announcing state RX before sending the first
     * set-parameters command.
     */
    private void startRx(int rxDivider) {
        if (!validateRxWithCallback(rxDivider)) {
            return;
        }
        mState = State.RX;
        mRxDivider = rxDivider;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                // mState is read when the runnable runs, not when it is posted, so a later state
                // change can show up here.
                mCallback.onStateChange(mDevice, info, mState);
            }
        });
        rx(mRxDivider);
    }

    /**
     * Resets the payload length and repeat count, so each call restarts the echo sweep from
     * scratch. The state callback fires only when entering RX_TEST from another state, not when a
     * failed test restarts at a higher divider. The first message re-sends the set-parameters
     * command for this divider rather than an echo.
     */
    private void startRxTest(int rxDivider) {
        if (!validateRxWithCallback(rxDivider)) {
            return;
        }
        mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
        mRxTestRepeats = 0;
        if (mState != State.RX_TEST) {
            final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onStateChange(mDevice, info, State.RX_TEST);
                }
            });
        }
        mState = State.RX_TEST;
        rx(rxDivider);
    }

    private void startTx(int txDivider) {
        if (!validateTxWithCallback(txDivider)) {
            return;
        }
        // Reset so that the divider-max exit check in onResponse applies only after a decrease
        // within this sweep.
        mTxDividerWasDecreased = false;
        mState = State.TX;
        mTxDivider = txDivider;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, State.TX);
            }
        });
        tx(txDivider);
    }

    /**
     * Mirrors startRxTest for the phone-to-reader direction: resets the counters, notifies only on
     * entry, and sends via tx.
     */
    private void startTxTest(int txDivider) {
        if (!validateTxWithCallback(txDivider)) {
            return;
        }
        mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
        mTxTestRepeats = 0;
        if (mState != State.TX_TEST) {
            final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onStateChange(mDevice, info, State.TX_TEST);
                }
            });
        }
        mState = State.TX_TEST;
        tx(txDivider);
    }

    /**
     * Clears pending snapshots and counters and sets both dividers to their start values. It then
     * applies the phone start divider to the native encoder and sends a set-parameters command for
     * the reader start divider. Success or failure both lead to the initial device-info fetch.
     */
    private void resetCommParams() {
        mInfoQueue.clear();
        mState = State.RESET_COMM_PARAMS;
        mRxDivider = mNegotiationParameters.getReaderDividerStart();
        mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
        mRxTestRepeats = 0;
        mTxDivider = mNegotiationParameters.getPhoneDividerStart();
        mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
        mTxTestRepeats = 0;
        mManchesterWrapper.setSampleRateDivider(mTxDivider);
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        String.format("RESET_COMM_PARAMS:SEND with params %s", info);
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, mState);
            }
        });

        rx(mRxDivider);
    }

    /**
     * Used for both the initial and final fetch; the state passed in tells onResponse which one
     * the reply belongs to. A snapshot is queued before the command is sent.
     */
    private void startDeviceInfo(final State state) {
        mState = state;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, state);
            }
        });
        String.format("%s:SEND INFO: %s", state, info);
        mInfoQueue.add(info);
        mDevice.processMessage(createDeviceInfoCommand(), TIMEOUT_MS);
    }

    /**
     * Receives the reader's reply to the last message sent. Each branch either sends the next
     * message or ends the negotiation.
     */
    public void onResponse(List<ReaderResponse> responses) {
        switch (mState) {
            case RESET_COMM_PARAMS:
                String.format("RESET_COMM_PARAMS:RECV with params %s", getCurrentSpeedNegotationInfo());
                startDeviceInfo(State.FETCH_DEVICE_INFO_INITIAL);
                break;
            case FETCH_DEVICE_INFO_INITIAL:
                String.format("%s:RECV INFO: %s", mState, getCurrentSpeedNegotationInfo());
                // Only the first response in the list is parsed.
                mPinPlusDeviceInfo = new PinPlusDeviceInfo(responses.get(0));
                startRx(mNegotiationParameters.getReaderDividerStart());
                break;
            case RX:
                String.format("RX:RECV divider %d", mRxDivider);
                // Each successful reply lowers the divider by one, moving to the test at the
                // reader stop divider or at 40. For example, start 20 and stop 4 send 20, 19, …,
                // 4, then test at 4.
                if (mRxDivider == mNegotiationParameters.getReaderDividerStop() || mRxDivider == ManchesterUtil.DEFAULT_RX_DIVIDER_MAX) {
                    startRxTest(mRxDivider);
                } else {
                    mRxDivider--;
                    rx(mRxDivider);
                }
                break;
            case RX_TEST:
                String.format("RX_TEST:RECV divider %d", mRxDivider);
                // The reply that enters RX_TEST answers the set-parameters command, and the first
                // echo already doubles 16, so the first sweep starts at 32. Later sweeps restart
                // at 16. With two repeats that is 6 + 7 + 7 = 20 echoes before TX starts.
                if (mRxPayloadLength < RX_TEST_PAYLOAD_LENGTH_MAX) {
                    mRxPayloadLength *= 2;
                    rxTest(mRxPayloadLength);
                } else if (mRxTestRepeats < RX_TEST_MAX_REPEATS) {
                    mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
                    mRxTestRepeats++;
                    rxTest(mRxPayloadLength);
                } else {
                    startTx(mNegotiationParameters.getPhoneDividerStart());
                }
                break;
            case TX:
                String.format("TX:RECV divider %d", mTxDivider);
                // && binds tighter than ||, so reaching the phone stop divider ends the sweep on
                // its own, while reaching DEFAULT_TX_DIVIDER_MAX counts only after a decrease.
                if (mTxDividerWasDecreased && mTxDivider == ManchesterUtil.DEFAULT_TX_DIVIDER_MAX || mTxDivider == mNegotiationParameters.getPhoneDividerStop()) {
                    startTxTest(mTxDivider);
                } else {
                    mTxDividerWasDecreased = true;
                    mTxDivider--;
                    tx(mTxDivider);
                }
                break;
            case TX_TEST:
                String.format("TX_TEST:RECV divider %d", mTxDivider);
                // Same doubling and repeat scheme as RX_TEST. The first TX_TEST reply answers the
                // 8-byte echo sent by tx, so the first sweep also starts at 32.
                if (mTxPayloadLength < TX_TEST_PAYLOAD_LENGTH_MAX) {
                    mTxPayloadLength *= 2;
                    txTest(mTxPayloadLength);
                } else if (mTxTestRepeats < TX_TEST_MAX_REPEATS) {
                    mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
                    mTxTestRepeats++;
                    txTest(mTxPayloadLength);
                } else {
                    startDeviceInfo(State.FETCH_DEVICE_INFO_FINAL);
                }
                break;
            case FETCH_DEVICE_INFO_FINAL:
                String.format("%s:RECV INFO: %s", mState, getCurrentSpeedNegotationInfo());
                // The state goes IDLE before parsing, so the instance accepts a new negotiation
                // even if parsing fails.
                mState = State.IDLE;
                try {
                    mPinPlusDeviceInfo = new PinPlusDeviceInfo(responses.get(0));
                    final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
                    String.format("Negotiation finished successfully for device %s with info %s", mDevice, info);

                    // Snapshots still queued mean quality events for earlier sends have not yet
                    // arrived; the next resetCommParams would drop them.
                    if (mInfoQueue.size() > 0) {
                        Log.e("Finished before receiving QualityIndicatorEvent.");
                    }

                    MAIN_THREAD.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onStateChange(mDevice, info, mState);
                        }
                    });
                } catch (PinPlusParseErrorException e) {
                    Log.e("Error parsing PIN+ device info: " + e.getMessage());
                    sendError(Error.FETCH_DEVICE_INFO);
                }
                break;
            default:
                Log.e(String.format("State: %s", mState), new IllegalStateException("Should not be in this state"));
                break;
        }
    }

    /**
     * Failures in the first two steps are tolerated and the protocol moves on. Without initial
     * device info, snapshots carry a null mPinPlusDeviceInfo. Failures during the sweeps raise the
     * divider, meaning a slower rate, and restart the relevant test.
     */
    public void onError(List<ReaderResponse> errors) {
        switch (mState) {
            case RESET_COMM_PARAMS:
                Log.e(String.format("%s:ERROR", mState));
                startDeviceInfo(State.FETCH_DEVICE_INFO_INITIAL);
                break;
            case FETCH_DEVICE_INFO_INITIAL:
                Log.e(String.format("%s:ERROR", mState));
                startRx(mNegotiationParameters.getReaderDividerStart());
                break;
            case RX:
                String.format("RX:ERROR divider %d", mRxDivider);
                // A failed RX step backs off by two, capped at 40, then tests. For example,
                // failing at 7 gives 9, and failing at 39 gives 40.
                mRxDivider += 2;
                mRxDivider = Math.min(mRxDivider, ManchesterUtil.DEFAULT_RX_DIVIDER_MAX);
                startRxTest(mRxDivider);
                break;
            case RX_TEST:
                String.format("RX_TEST:ERROR divider %d", mRxDivider);
                // The test restarts one divider slower, for example 9 becomes 10. Repeated
                // failures keep climbing until 41 fails validation with RX_TOO_LARGE.
                startRxTest(++mRxDivider);
                break;
            case TX:
                String.format("TX:ERROR divider %d", mTxDivider);
                // A TX failure moves straight to the test one step slower. Repeated TX_TEST
                // failures climb until 21 fails validation with TX_TOO_LARGE.
                startTxTest(++mTxDivider);
                break;
            case TX_TEST:
                String.format("TX_TEST:ERROR divider %d", mTxDivider);
                startTxTest(++mTxDivider);
                break;
            case FETCH_DEVICE_INFO_FINAL:
                Log.e(String.format("%s:ERROR INFO: %s", mState, getCurrentSpeedNegotationInfo()));
                mState = State.IDLE;
                sendError(Error.FETCH_DEVICE_INFO);
                break;
            default:
                Log.e(String.format("State: %s", mState), new IllegalStateException("Should not be in this state"));
                break;
        }
    }

    private void rx(int rxDivider) {
        if (mState == State.RX) {
            String.format("%s:SEND divider %d", mState, rxDivider);
        } else if (mState == State.RX_TEST) {
            String.format("%s:SEND round: %d payloadLength %d divider %d ", mState, mRxTestRepeats, mRxPayloadLength, rxDivider);
        }
        // The rate in millihertz is computed at the cached sample rate, then truncated to int. For
        // example, 48000 / 20 = 2400 Hz becomes 2,400,000. It is passed with PRECARRIER_MS as the
        // command's two int arguments.
        final double frequencyMilliHz = 1000.0 * ManchesterUtil.calcFrequencyHz(mSampleRate, rxDivider);
        final int baudrateMilliHz = (int) frequencyMilliHz;
        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        mDevice.processMessage(ManchesterUtil.createSetComParametersCommand(ManchesterUtil.PRECARRIER_MS, baudrateMilliHz), TIMEOUT_MS);
    }

    private void rxTest(int payloadLength) {
        String.format("RX_TEST:SEND round: %d payloadLength %d divider %d ", mRxTestRepeats, payloadLength, mRxDivider);
        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        mDevice.processMessage(createEchoCommandWithPayloadLength(payloadLength), TIMEOUT_MS);
    }


    private void tx(int txDivider) {
        if (mState == State.TX) {
            String.format("%s:SEND divider %d", mState, txDivider);
        } else if (mState == State.TX_TEST) {
            String.format("%s:SEND round: %d payloadLength %d divider %d ", mState, mTxTestRepeats, mTxPayloadLength, txDivider);
        }
        // The encoder divider changes before sending, so this 8-byte echo already goes out at the
        // new phone-to-reader rate, and a reply shows the reader decoded it.
        mManchesterWrapper.setSampleRateDivider(txDivider);
        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        mDevice.processMessage(createEchoCommandWithPayloadLength(8), TIMEOUT_MS);
    }

    private void txTest(int payloadLength) {
        String.format("TX_TEST:SEND round: %d payloadLength %d divider %d ", mTxTestRepeats, payloadLength, mTxDivider);
        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        mDevice.processMessage(createEchoCommandWithPayloadLength(payloadLength), TIMEOUT_MS);
    }

    /**
     * Built fresh from the current fields on each call. Frequencies come out as 0 when a divider
     * is 0.
     */
    private SpeedNegotiationInfo getCurrentSpeedNegotationInfo() {
        return new SpeedNegotiationInfo(ManchesterUtil.PRECARRIER_MS,
                mRxDivider,
                mTxDivider,
                ManchesterUtil.calcFrequencyHz(mSampleRate, mRxDivider),
                ManchesterUtil.calcFrequencyHz(mSampleRate, mTxDivider),
                mParameters,
                mPinPlusDeviceInfo);
    }

    private static byte[] createDeviceInfoCommand() {
        return PinPlusAdapter.getCommandGetDeviceInfo();
    }

    /**
     * Each echo gets fresh random bytes. PinPlusAdapter returns the command as hex text, which is
     * converted back to bytes.
     */
    private static byte[] createEchoCommandWithPayloadLength(int length) {
        final byte[] payload = new byte[length];
        new Random().nextBytes(payload);
        final String echoCommandHex = PinPlusAdapter.createEchoCommand(payload, length);
        return HexUtils.stringToBytes(echoCommandHex);
    }

    public enum State {
        IDLE,
        RESET_COMM_PARAMS,
        FETCH_DEVICE_INFO_INITIAL,
        RX,
        RX_TEST,
        TX,
        TX_TEST,
        FETCH_DEVICE_INFO_FINAL
    }

    public enum Error {
        RX_TOO_LOW,
        RX_TOO_LARGE,
        TX_TOO_LOW,
        TX_TOO_LARGE,
        FETCH_DEVICE_INFO
    }

    public interface Callback {

        void onAborted(PinPlusReaderDevice device, SpeedNegotiationInfo params);

        void onError(PinPlusReaderDevice device, SpeedNegotiationInfo params, Error error);

        void onStateChange(PinPlusReaderDevice device, SpeedNegotiationInfo params, State state);

        void onProcessedMessage(PinPlusReaderDevice device, SpeedNegotiationInfo info, ReaderQualityIndicatorEvent event);
    }
}
