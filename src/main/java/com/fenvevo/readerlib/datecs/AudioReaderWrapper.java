/*
 * Serializes all use of one Datecs AudioReader, which is obtained lazily from an
 * AudioReaderFactory, and tracks power and protected-mode flags beside it. Each method that
 * touches the reader is synchronized on the wrapper and reaches the reader through getAudioReader,
 * which creates it on first use. close releases the reader and clears the reference, so the next
 * call builds a fresh one. powerOn and powerOff use mPoweredOn to skip repeated calls.
 * processMessages turns Base64 requests into ReaderResponse objects, one per request.
 */
package com.fenvevo.readerlib.datecs;

import android.util.Base64;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class wraps {@link com.datecs.audioreader.AudioReader}. The audioReader is created lazily
 * and all calls on it are synchronized, so there is only one call on it at any given time.
 */
public class AudioReaderWrapper {

    /**
     * Null until the first getAudioReader call, and null again after close.
     */
    private AudioReader mAudioReader;
    private AudioReaderFactory mAudioReaderFactory;
    private boolean mPoweredOn = false;
    private boolean mProtectedMode = false;

    public AudioReaderWrapper(AudioReaderFactory factory) {
        mAudioReaderFactory = factory;
    }

    /**
     * If the factory throws IOException, the error is only logged and mAudioReader stays null, so
     * the next call tries the factory again.
     */
    private AudioReader getAudioReader() {
        if (mAudioReader == null) {
            try {
                mAudioReader = mAudioReaderFactory.getReader();
            } catch (IOException e) {
                Log.e("Exception getting new AudioReader: ", e);
            }
        }
        return mAudioReader;
    }

    public synchronized byte[] enterProtectedMode() throws AudioReaderException, IOException {
        byte[] responseFromReader = getAudioReader().enterProtectedMode();
        // Set only after the reader call returns, so a throwing enterProtectedMode leaves the flag
        // unchanged.
        mProtectedMode = true;
        return responseFromReader;
    }

    public synchronized AudioReader.Battery getBattery() throws AudioReaderException, IOException {
        return getAudioReader().getBattery();
    }

    public synchronized AudioReader.Identification getIdent() throws AudioReaderException, IOException {
        return getAudioReader().getIdent();
    }

    public synchronized String getSerialNumber() throws IOException {
        return getAudioReader().getSerialNumber();
    }

    public synchronized byte[] getLastSendData() throws IOException {
        return getAudioReader().getLastSentData();
    }

    public synchronized byte[] getLastRevdData() throws IOException {
        return getAudioReader().getLastRecvData();
    }

    public synchronized int getLastRetries() throws IOException {
        return getAudioReader().getLastRetries();
    }

    public synchronized void powerOff() throws IOException {
        try {
            // Cleared before the power check, so even a call on an unpowered reader resets
            // protected mode.
            mProtectedMode = false;
            if (mPoweredOn) {
                // Cleared before the reader call, so a failed powerOff still leaves the wrapper
                // marked as off.
                mPoweredOn = false;
                getAudioReader().powerOff();
            }
        } catch (IOException e) {
            // Dropping the reader here makes the next call create a new one; the original
            // exception is still rethrown to the caller.
            close();
            throw e;
        }
    }

    public synchronized void powerOn() throws IOException {
        if (!mPoweredOn) {
            getAudioReader().powerOn();
            // Set only after powerOn succeeds, so a failed attempt leaves the flag false and a
            // later call tries again.
            mPoweredOn = true;
        }
    }

    /**
     * No stopping mid list when something goes wrong. Always process whole list of APDUs.
     */
    public synchronized List<ReaderResponse> processMessages(List<String> requests) {
        List<ReaderResponse> responses = new ArrayList<>();
            for (String request : requests) {
                ReaderResponse response;
                int error = 0;
                byte[] resultMsg = null;
                byte[] cmdMsg = Base64.decode(request, Base64.NO_WRAP);

                try {
                    resultMsg = getAudioReader().processMessage(cmdMsg);
                } catch (AudioReaderException e) {
                    // The status code only chooses between the success and error branches;
                    // IOException is mapped to 1 so that it also counts as an error.
                    error = e.getStatusCode();
                } catch (IOException e) {
                    error = 1;
                }

                if (error == 0) {
                    response = new ReaderResponse(resultMsg);
                } else {
                    // Every failure gets ChipSigReaderError(1) with null bytes, since resultMsg
                    // was never assigned. For example, three requests where the second throws give
                    // three responses, the middle one unsuccessful.
                    response = new ReaderResponse(resultMsg, new ChipSigReaderError(1));
                }

                responses.add(response);
            }
        return responses;
    }

    public synchronized AudioReader.CardResetResponse waitForCardAndEMVReset(int timeout) throws AudioReaderException, IOException {
        return getAudioReader().waitForCardAndEMVReset(timeout);
    }

    public synchronized void close() {
        mPoweredOn = false;
        mProtectedMode = false;
        // getAudioReader creates a reader if none exists, so close works on a fresh wrapper too;
        // nulling the field afterwards forces re-creation on the next use.
        getAudioReader().close();
        mAudioReader = null;
    }

    /**
     * Not synchronized, so the flag is read without taking the wrapper's lock.
     */
    public boolean isPoweredOn() {
        return mPoweredOn;
    }

    public boolean isProtectedMode() {
        return mProtectedMode;
    }
}
