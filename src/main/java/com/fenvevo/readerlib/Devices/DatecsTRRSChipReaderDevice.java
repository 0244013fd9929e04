/*
 * Drives a Datecs chip reader, found through the audio plug state, to read financial card data and
 * to update its firmware, using one worker thread fed by a LinkedBlockingQueue. readCard and
 * updateFirmware queue a ReaderCommand. The worker first probes the reader, then handles commands
 * in order, opening a fresh AudioReader from AudioReaderManager for each one and closing it
 * afterwards. Results come back through listener callbacks: card data wrapped in
 * DatecsTRRSChipReaderCardInfo, firmware progress as UpdateDatecsFirmwareInfo, and failures as
 * ChipSigReaderError. stopFirmwareUpdate sets a volatile flag that the running update reads from
 * its progress callback on the worker.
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
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class DatecsTRRSChipReaderDevice extends AbstractDatecsReaderDevice {

    /**
     * Holds the current worker. It is null before start and after stopReaderThread, which also
     * makes stopFirmwareUpdate a no-op from then on.
     */
    private TRRSReaderThread mReaderThread = null;

    /**
     * Recreated on every successful start and shared with that start's worker only.
     */
    private LinkedBlockingQueue<ReaderCommand> mMessageQueue = null;

    public DatecsTRRSChipReaderDevice(final CardReaderManager cardReaderManager) {
        super(cardReaderManager, DeviceId.ID_DATECS_CHIP);
    }

    /**
     * Returns false without side effects if a live worker exists or the plug is not connected. The
     * queue is built before the thread so both sides use the same instance.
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
     * StopReader is always queued for the worker. The reference is cleared regardless.
     */
    protected boolean stopReaderThread() {
        // Check if the thread is already stopped
        if (mReaderThread == null) {
            return false;
        }
        // Here StopReader only ends the worker loop. Every command closes its own reader in
        // finally, so no reader is open between commands.
        mMessageQueue.offer(new ReaderCommand(ReaderCommandType.StopReader));
        mReaderThread = null;

        return true;
    }

    /**
     * Enqueues only. When not ready it reports error code 1 through onCardReaderError yet returns
     * true; false means put was interrupted.
     */
    private boolean sendReaderCommand(ReaderCommand readerCommand) {
        boolean result = true;
        try
        {
            if(isReady()) {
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
     * Serialises card reads and firmware updates; each command opens and closes its own
     * AudioReader.
     */
    private static class TRRSReaderThread extends BaseReaderThread {

        private static final int POLL_INTERVAL_DEVICE_READY_MS = 250;
        private static final int TIMEOUT_DEVICE_READY_MS = 2500;

        private Context mContext;
        private LinkedBlockingQueue<ReaderCommand> mMessageQueue;
        private DatecsTRRSChipReaderDevice mDevice;
        /**
         * Written by stopFirmwareUpdate on the caller's thread and read by the worker inside
         * onDataSend, hence volatile. It is cleared only when an update returns with the flag set.
         */
        private volatile boolean mStopFirmwareUpdate;

        public TRRSReaderThread(Context context,
                                LinkedBlockingQueue<ReaderCommand> queue,
                                DatecsTRRSChipReaderDevice device,
                                OnCardReaderListener listener) {

            super(listener);
            mContext = context;
            mMessageQueue = queue;
            mDevice = device;
        }

        /**
         * Callbacks come in this order: onStarted, then onReady or an error with code 1, then
         * commands, then onStopped. A failed probe skips the loop entirely.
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

            // Exceptions from a handler, or an interrupt of take, are reported as code 1 and the
            // loop keeps going; only StopReader leaves it.
            while (ready && run) {
                try {
                    ReaderCommand readerCommand = mMessageQueue.take();
                    if (Log.isVerbose()) {
                        Log.v("Sending " + readerCommand.getType().name());
                    }
                    switch (readerCommand.getType()) {
                        case StopReader:
                            run = false;
                            break;
                        case GetCardInfo:
                            sendGetCardInfo();
                            break;
                        // Commands built with the one-argument constructor carry null here; only
                        // UpdateFirmware reads this value.
                        case UpdateFirmware:
                            sendUpdateFirmware(readerCommand.getFirmwareInformation());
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
         * The card is fetched only when a listener exists, since the result has nowhere else to
         * go. On an exception powerOff is skipped, but close still runs in finally.
         * AudioReaderException keeps its status code; every other exception becomes code 1.
         */
        private void sendGetCardInfo() {
            AudioReader audioReader = null;
            try {
                audioReader = AudioReaderManager.getReader(mContext);
                audioReader.powerOn();
                if (mCardReaderListener != null) {
                    final AudioReader.FinancialCard info = audioReader.getFinancialCard();
                    mCardReaderListener.onReadComplete(mDevice, new DatecsTRRSChipReaderCardInfo(info));
                }
                audioReader.powerOff();
            }
            catch (AudioReaderException e) {
                sendError(mDevice,
                        new ChipSigReaderError(e.getStatusCode()));
            }
            catch (Exception e) {
                sendError(mDevice,
                        new ChipSigReaderError(1));
            }
            finally {
                if (audioReader != null) {
                    audioReader.close();
                }
            }
        }

        /**
         * Every onDataSend pushes progress to the listener and returns the current stop flag to
         * updateFirmware from that same callback.
         */
        private void sendUpdateFirmware(final AudioReader.FirmwareInformation information) {
            AudioReader audioReader = null;
            try {
                audioReader = AudioReaderManager.getReader(mContext);
                audioReader.powerOn();
                audioReader.updateFirmware(information, new AudioReader.OnUpdateFirmwareListener() {
                    @Override
                    public boolean onDataSend(final int bytesSend, final int bytesTotal) {
                        if (mCardReaderListener != null) {
                            mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(bytesSend, bytesTotal));
                        }
                        if (Log.isVerbose()) {
                            Log.v("bytesSent/totalBytes: " + bytesSend + "/" + bytesTotal + " mStopFirmwareUpdate: " + mStopFirmwareUpdate);
                        }
                        return mStopFirmwareUpdate;
                    }
                });

                // After updateFirmware returns, a set flag is cleared and reported as progress
                // 0/0. Otherwise the final report is length/length, so a 40000-byte firmware array
                // ends with 40000/40000 and listeners can tell a stopped update from a finished
                // one.
                if(mStopFirmwareUpdate)
                {
                    mStopFirmwareUpdate = false;
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(0,0));
                    }
                }
                else
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(information.firmware.length, information.firmware.length));
                    }
                // Skipped if anything above throws; the close in finally still runs.
                audioReader.powerOff();
            }
            catch (AudioReaderException e) {
                Log.e("AudioReaderException thrown during update: ", e);
                sendError(mDevice,
                        new ChipSigReaderError(e.getStatusCode()));
            } catch (Exception e) {
                sendError(mDevice,
                        new ChipSigReaderError(1));
                Log.e("Exception thrown during update: ", e);
            }
            finally {
                if (audioReader != null) {
                    audioReader.close();
                }
            }
        }

        /**
         * The probe succeeds when a reader is obtained and powerOn does not throw. The reader is
         * powered off and closed in either case, and powerOff errors are only logged.
         */
        private boolean isAudioReaderDeviceConnected() {
            AudioReader audioReader = null;
            try {
                audioReader = AudioReaderManager.getReader(mContext);
                audioReader.powerOn();
                return true;
            } catch (Exception e) {
                Log.e("Exception during getting the reader or powerOn(): ", e);
                return false;
            }
            finally {
                if (audioReader != null) {
                    try {
                        audioReader.powerOff();
                    } catch (Exception e) {
                        Log.e("Exception during powerOff(): ", e);
                    }
                    audioReader.close();
                }
            }
        }

        /**
         * The deadline is fixed before the first probe. With probes that fail at once, retries
         * come about every 250 ms, roughly ten in all, before 2500 ms pass.
         */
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
         * Returns true from a stopFirmwareUpdate call until sendUpdateFirmware clears the flag
         * after an update returns.
         */
        public boolean isStopFirmwareUpdate() {
            return mStopFirmwareUpdate;
        }

        public void stopFirmwareUpdate() {
            mStopFirmwareUpdate = true;
        }
    }

    /**
     * Immutable queue entry pairing a command type with optional firmware information.
     */
    private static class ReaderCommand {

        private final ReaderCommandType mType;

        ReaderCommand(ReaderCommandType type) {
            mType = type;
            mFirmwareInformation = null;

        }

        ReaderCommand(ReaderCommandType type, AudioReader.FirmwareInformation information) {
            mType = type;
            mFirmwareInformation = information;
        }

        public ReaderCommandType getType() {
            return mType;
        }

        public AudioReader.FirmwareInformation getFirmwareInformation() {
            return mFirmwareInformation;
        }

        private final AudioReader.FirmwareInformation mFirmwareInformation;
    }

    /**
     * The card data arrives later through onReadComplete; the return value reflects only the
     * enqueue.
     */
    public boolean readCard() {
        return sendReaderCommand(new ReaderCommand(ReaderCommandType.GetCardInfo));
    }

    /**
     * The worker reads information.firmware.length for the final progress report, so the firmware
     * array is used after the transfer as well.
     */
    public boolean updateFirmware(final AudioReader.FirmwareInformation information) {
        boolean retVal = sendReaderCommand(new ReaderCommand(ReaderCommandType.UpdateFirmware, information));
        return retVal;
    }

    /**
     * Parses the firmware file through the static library call and needs no running worker.
     */
    public AudioReader.FirmwareInformation getFirmwareFileInformation(final InputStream is) throws IOException {
        return AudioReader.getFirmwareFileInformation(is);
    }

    /**
     * Does nothing when there is no worker reference. Otherwise the flag takes effect at the next
     * onDataSend of a running update.
     */
    public void stopFirmwareUpdate() {
        if(mReaderThread != null) {
            mReaderThread.stopFirmwareUpdate();
        }
    }

    /**
     * Exposes the library's FinancialCard fields directly as CardInfo.
     */
    public static class DatecsTRRSChipReaderCardInfo implements CardInfo {

        private static final int ELV_CARD_NUMBER_LENGTH = 19;

        private AudioReader.FinancialCard mCardInfo;

        protected DatecsTRRSChipReaderCardInfo(AudioReader.FinancialCard cardInfo) {
            mCardInfo = cardInfo;
        }

        @Override
        public String getCard() {
            return mCardInfo.number;
        }

        @Override
        public String getHolder() {
            return mCardInfo.holder;
        }

        @Override
        public int getMonth() {
            return mCardInfo.month;
        }

        @Override
        public int getYear() {
            return mCardInfo.year;
        }

        @Override
        public byte[] getData() {
            return mCardInfo.data;
        }

        /**
         * Reports every card as encrypted.
         */
        @Override
        public boolean isEncrypted() {
            return true;
        }

        /**
         * The card counts as ELV only when the number is 19 characters long: a length of 19 gives
         * true, and 16 gives false.
         */
        @Override
        public boolean isELV() {
            return getCard().length() == ELV_CARD_NUMBER_LENGTH;
        }
    }
}
