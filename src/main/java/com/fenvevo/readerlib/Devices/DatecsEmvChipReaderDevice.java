/*
 * Drives a Datecs EMV chip reader, whose presence is checked through the audio plug state, by
 * passing every reader operation through one worker thread. processMessage, enterProtectedMode and
 * waitForCard each wrap a ReaderCommand and put it on a LinkedBlockingQueue. startReaderThread
 * creates that queue and hands the same instance to a new TRRSReaderThread. The worker probes the
 * reader, reports onStarted and onReady, then takes commands one at a time and calls the device's
 * audio reader wrapper. Results and failures return through listener callbacks rather than return
 * values, and a queued StopReader makes the worker power off and close the wrapper before
 * onStopped.
 */
package com.fenvevo.readerlib.Devices;

import android.content.Context;
import android.os.SystemClock;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.utils.HexUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class DatecsEmvChipReaderDevice extends AbstractDatecsReaderDevice {

    /**
     * Holds the current worker. It is null before the first start and right after
     * stopReaderThread, even while that worker may still be handling queued commands.
     */
    private TRRSReaderThread mReaderThread = null;

    /**
     * A fresh queue is made on every successful start, so commands left in an earlier queue never
     * reach the new worker.
     */
    private LinkedBlockingQueue<TRRSReaderThread.ReaderCommand> mMessageQueue = null;

    public DatecsEmvChipReaderDevice(final CardReaderManager cardReaderManager) {
        super(cardReaderManager, DeviceId.ID_DATECS_EMV);
    }

    /**
     * Starts nothing and returns false if a live worker exists or the plug is not connected. The
     * queue is created before the thread so that the worker and sendReaderCommand share one
     * instance.
     */
    protected boolean startReaderThread() {
        // Check if the thread is already running
        if (mReaderThread != null && mReaderThread.isAlive()) {
            return false;
        }

        if (!mAudioPlugStateManager.isTrrsConnected()) {
            return false;
        }

        mMessageQueue = new LinkedBlockingQueue<>();
        mReaderThread = new TRRSReaderThread(getContext(), mMessageQueue, this, mListener);
        mReaderThread.start();

        return true;
    }

    /**
     * Returns false only when no worker reference exists. StopReader is queued directly, whether
     * or not isReady() holds, and the reference is cleared either way.
     */
    protected boolean stopReaderThread() {
        // Check if the thread is already stopped
        if (mReaderThread == null) {
            return false;
        }
        // On this unbounded queue offer does not block. If the worker never became ready, its loop
        // has already ended and this command stays unread.
        mMessageQueue.offer(new TRRSReaderThread.ReaderCommand(ReaderCommandType.StopReader));
        mReaderThread = null;

        return true;
    }

    /**
     * Only enqueues; the worker runs the command later. When isReady() is false, error code 1 goes
     * to onCardReaderError and the method still returns true. It returns false only when put is
     * interrupted.
     */
    private boolean sendReaderCommand(TRRSReaderThread.ReaderCommand readerCommand) {
        boolean result = true;
        try
        {
            if(isReady()) {
                Log.v("sendReaderCommand( " + readerCommand + " )");
                mMessageQueue.put(readerCommand);
            }
            else
            {
                onCardReaderError(new ChipSigReaderError(1));
            }
        } catch (InterruptedException e) {
            result = false;
        }
        return result;
    }

    @Override
    public boolean isReady() {
        return mAudioPlugStateManager.isTrrsConnected()
                && mReaderState == ReaderState.STATE_STARTED;
    }


    /**
     * Owns all reader I/O for this device, so calls to the wrapper run one after another in queue
     * order.
     */
    public static class TRRSReaderThread extends BaseReaderThread {

        private static final int POLL_INTERVAL_DEVICE_READY_MS = 250;
        private static final int TIMEOUT_DEVICE_READY_MS = 2500;

        private Context mContext;
        private LinkedBlockingQueue<ReaderCommand> mMessageQueue;
        private DatecsEmvChipReaderDevice mDevice;

        public TRRSReaderThread(Context context,
                                LinkedBlockingQueue<ReaderCommand> queue,
                                DatecsEmvChipReaderDevice device,
                                OnCardReaderListener listener) {

            super(listener);
            mContext = context;
            mMessageQueue = queue;
            mDevice = device;
        }

        /**
         * Callback order is onStarted, then either onReady or an error with code 1, then command
         * handling, then onStopped. When the probe fails, the loop is skipped and onStopped
         * follows at once.
         */
        @Override
        public void run() {
            boolean run = true;


            if (mCardReaderListener != null) {
                mCardReaderListener.onStarted(mDevice);
            }

            boolean ready = waitForDeviceReady();
            if (ready) {
                if (mCardReaderListener != null) {
                    mCardReaderListener.onReady(mDevice);
                }
            } else {
                sendError(mDevice, new ChipSigReaderError(1));
            }

            // take() blocks until a command arrives. Any exception, including an interrupt of
            // take, is reported as code 1 and the loop continues, so only StopReader ends it.
            while (ready && run) {
                try {
                    ReaderCommand readerCommand = mMessageQueue.take();
                    if (Log.isVerbose()) {
                        Log.v("Sending " + readerCommand.getType().name());
                    }
                    switch (readerCommand.getType()) {
                        case StopReader:
                            run = false;
                            // If powerOff throws, close is skipped, but run is already false, so
                            // the loop still ends after the error is reported.
                            mDevice.getAudioReaderWrapper().powerOff();
                            mDevice.getAudioReaderWrapper().close();

                            break;
                        case EnterProtectedMode:
                            sendEnterProtectedMode();
                            break;
                        case ProcessMessage:
                            sendProcessMessages(readerCommand);
                            break;
                        case WaitForCard:
                            sendWaitForCard(readerCommand);
                            // Command types with no case here are taken from the queue and
                            // ignored.
                            break;
                    }
                } catch (Exception e) {
                    sendError(mDevice, new ChipSigReaderError(1));
                }
            }

            if (mCardReaderListener != null) {
                mCardReaderListener.onStopped(mDevice);
            }
        }

        /**
         * Forwards the result field of the card-reset response to onWaitingForCardResultDatecs.
         * AudioReaderException keeps its status code; IOException becomes code 1.
         */
        private void sendWaitForCard(ReaderCommand readerCommand) {
            try {
                AudioReader.CardResetResponse response = mDevice.getAudioReaderWrapper().waitForCardAndEMVReset(100);
                Log.v("sendWaitForCard.response.result: " + response.result);
                if (mCardReaderListener != null) {
                    mCardReaderListener.onWaitingForCardResultDatecs(mDevice, response.result);
                }
            } catch (AudioReaderException e) {
                Log.e("AudioReaderException: ", e);
                sendError(mDevice,
                        new ChipSigReaderError(e.getStatusCode()));
            } catch (IOException e) {
                Log.e("IOException: ", e);
                sendError(mDevice,
                        new ChipSigReaderError(1));
            }
        }

        /**
         * Each step checks state first, so a repeated command does not power on twice or re-enter
         * protected mode. onEnteredProtectedMode fires only when the mode is actually entered; if
         * it was already active, only a warning is logged.
         */
        private void sendEnterProtectedMode() {
            try {
                if (!mDevice.getAudioReaderWrapper().isPoweredOn()) {
                    mDevice.getAudioReaderWrapper().powerOn();
                } else {
                    Log.w("audioReader is already in powered on");
                }

                if (!mDevice.getAudioReaderWrapper().isProtectedMode()) {
                    byte result[] = mDevice.getAudioReaderWrapper().enterProtectedMode();
                    if (Log.isVerbose()) {
                        Log.v("result: " + HexUtils.bsToString(result, true));
                    }
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onEnteredProtectedMode(mDevice, new ReaderResponse(result));
                    }


                } else {
                    Log.w("AudioReader is already in protected mode");
                }

            } catch (AudioReaderException e) {
                sendError(mDevice,
                        new ChipSigReaderError(e.getStatusCode()));
            } catch (IOException e) {
                sendError(mDevice,
                        new ChipSigReaderError(1));
            }
        }

        private void sendProcessMessages(ReaderCommand readerCommand) {
            // There is no try here, so a failure propagates to run(), which reports it as code 1.
            List<ReaderResponse> result = mDevice.getAudioReaderWrapper().processMessages(readerCommand.getPayLoad());
            if (Log.isVerbose()) {
                Log.v("result: " + result);
            }
            if (mCardReaderListener != null) {
                mCardReaderListener.onProcessedMessage(mDevice, result);
            }

        }

        /**
         * Probes with a separate AudioReader from AudioReaderManager, not the device's wrapper.
         * Success means powerOn did not throw. The reader is powered off and closed in finally in
         * either case.
         */
        private boolean isAudioReaderDeviceConnected() {
            AudioReader audioReader = null;
            try {
                audioReader = AudioReaderManager.getReader(mContext);
                audioReader.powerOn();
                return true;
            } catch (Exception e) {
                Log.e("Exception during powerOn()", e);
                return false;
            }
            finally {
                if (audioReader != null) {
                    try {
                        audioReader.powerOff();
                    } catch (Exception e) {
                        Log.e("Exception during powerOff()", e);
                    }
                    audioReader.close();
                    // This sleep runs whenever a reader was obtained, so such a probe takes at
                    // least 2500 ms. That is the whole deadline in waitForDeviceReady, so a failed
                    // probe of that kind leaves no retry, while probes where getReader itself
                    // threw retry every 250 ms.
                    SystemClock.sleep(TIMEOUT_DEVICE_READY_MS);
                }
            }
        }

        private boolean waitForDeviceReady() {
            long timeOutAt = System.currentTimeMillis() + TIMEOUT_DEVICE_READY_MS;
            boolean connect = isAudioReaderDeviceConnected();
            while (!connect && timeOutAt > System.currentTimeMillis()) {
                SystemClock.sleep(POLL_INTERVAL_DEVICE_READY_MS);
                connect = isAudioReaderDeviceConnected();
            }
            return connect;
        }

        /**
         * Immutable queue entry. The one-argument constructor leaves the payload null; StopReader
         * and WaitForCard do not read it.
         */
        static class ReaderCommand {

            ReaderCommandType getType() {
                return mType;
            }

            private final ReaderCommandType mType;

            ReaderCommand(ReaderCommandType type) {
                mType = type;
                mPayLoad = null;

            }

            ReaderCommand(ReaderCommandType type, List<String> payLoad) {
                mType = type;
                mPayLoad = payLoad;
            }

            List<String> getPayLoad() {
                return mPayLoad;
            }

            private final List<String> mPayLoad;

            @Override
            public String toString() {
                // Used by the verbose log in sendReaderCommand.
                return "ReaderCommand{" +
                        "mPayLoad=" + mPayLoad +
                        ", mType=" + mType +
                        '}';
            }
        }

    }

    /**
     * The payload strings go to processMessages on the worker, and the answer arrives through
     * onProcessedMessage.
     */
    public boolean processMessage(List<String> messagePayLoads) {
        return sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.ProcessMessage, messagePayLoads));
    }

    public boolean enterProtectedMode() {
        return sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.EnterProtectedMode, null));
    }

    /**
     * The boolean from sendReaderCommand is dropped. The outcome arrives via
     * onWaitingForCardResultDatecs or an error callback.
     */
    public void waitForCard() {
        sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.WaitForCard));
    }

}
