/*
 * Probes the audio-jack reader once to find out which CardReaderDevice, if any, is attached.
 * getConnectedDevice powers the reader through the AudioReaderWrapper and reads its identification
 * name. It then picks a device class by substring match and fills in name, version, serial and
 * battery. In finally it powers off and closes the wrapper, so each detection starts from a fresh
 * reader. Failures yield null. An ArrayIndexOutOfBoundsException also sends the wrapper's last
 * exchanged data to the backend log.
 */
package com.fenvevo.readerlib.datecs;

import android.content.Context;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.utils.HexUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DatecsReaderDetector {
    private final CardReaderManager mManager;
    private final AudioReaderWrapper mAudioReaderWrapper;
    /**
     * String.matches needs the whole string to match, so the surrounding .* make these act as
     * "contains" tests; for example, a name like "X EMV 2" matches EMV_REGEX.
     */
    public static final String MSR_REGEX = ".*MSR.*";
    public static final String SCR_REGEX = ".*SCR.*";
    public static final String EMV_REGEX = ".*EMV.*";

    public DatecsReaderDetector(Context context, CardReaderManager manager) {
        this(manager, new AudioReaderWrapper(new AudioReaderFactoryImpl(context)));
    }

    /**
     * Lets a caller supply its own wrapper; the public constructor builds one with
     * AudioReaderFactoryImpl.
     */
    protected DatecsReaderDetector(CardReaderManager manager, AudioReaderWrapper audioReaderWrapper) {
        mAudioReaderWrapper = audioReaderWrapper;
        mManager = manager;
    }

    public CardReaderDevice getConnectedDevice() {
        CardReaderDevice datecsDevice = null;
        try {
            if (!mAudioReaderWrapper.isPoweredOn()) {
                mAudioReaderWrapper.powerOn();
            }

            AudioReader.Identification identification = mAudioReaderWrapper.getIdent();
            String name = identification.name;

            // Order matters: a name containing both SCR and EMV gets the TRRS device. MSR names
            // throw, which the catch below turns into null. A name matching none of the patterns
            // returns null without logging.
            if (name.matches(MSR_REGEX)) {
                throw new IOException("MSR is not supported anymore");
            } else if (name.matches(SCR_REGEX)) {
                datecsDevice = new DatecsTRRSChipReaderDevice(mManager);
            } else if (name.matches(EMV_REGEX)) {
                datecsDevice = new DatecsEmvChipReaderDevice(mManager);
            }
            if (datecsDevice != null) {
                datecsDevice.setDeviceName(identification.name);
                datecsDevice.setDeviceVersion(identification.version);
                datecsDevice.setSerialNumber(mAudioReaderWrapper.getSerialNumber());
                try {
                    // A battery read that fails with AudioReaderException only sets level -1
                    // rather than abandoning detection.
                    if (mAudioReaderWrapper.getBattery() != null) {
                        datecsDevice.setBatteryLevel(mAudioReaderWrapper.getBattery().level);
                    }
                } catch (AudioReaderException e) {
                    datecsDevice.setBatteryLevel(-1);
                }
            }

        } catch (IOException e) {
            Log.e("IOException during DatecsReaderDetection. Failed to detect Datecs reader", e);
            datecsDevice = null;
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("ArrayIndexOutOfBoundsException during DatecsReaderDetection. Fatal error in Datecs Reader Library");
            // Called before finally closes the reader, so the last sent and received data still
            // belong to the failing exchange.
            sendExceptionToLogger(e);
            datecsDevice = null;
        } finally {
            try {
                if (mAudioReaderWrapper.isPoweredOn()) {
                    mAudioReaderWrapper.powerOff();
                }
            } catch (Exception e) {
                Log.e("In finally: Exception while powering off Datecs reader.", e);
                datecsDevice = null;
            }
            mAudioReaderWrapper.close();
        }
        return datecsDevice;
    }

    /**
     * Builds {"chipsig_exception": {type, message, lastSentData, lastRecvData, lastRetries}} and
     * sends it through the CardReaderManager singleton rather than mManager.
     */
    private void sendExceptionToLogger(Exception e) {
        try {
            JSONObject error = new JSONObject();
            error.put("type", e.getClass().getCanonicalName());
            error.put("message", e.getMessage());
            error.put("lastSentData", HexUtils.nullSafeBsToString(mAudioReaderWrapper.getLastSendData(), false));
            error.put("lastRecvData", HexUtils.nullSafeBsToString(mAudioReaderWrapper.getLastRevdData(), false));
            error.put("lastRetries", mAudioReaderWrapper.getLastRetries());

            JSONObject logEvent = new JSONObject();
            logEvent.put("chipsig_exception", error);

            CardReaderManager.getInstance().logToBackend(new BackendLogEvent(logEvent));

        } catch (IOException | JSONException exception) {
            // A failure here is only logged; no exception reaches getConnectedDevice.
            Log.e("Exception while analysing exception", exception);
        }
    }
}
