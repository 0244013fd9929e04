/*
 * Base for card readers. It holds the owning manager, the fixed DeviceId and the metadata the
 * reader reports: serial, version, name and battery. Subclasses supply readiness, connection
 * status and the reader-thread start and stop. start and stop set or clear the listener and move
 * mReaderState to STARTED or STOPPED only when the subclass call succeeds. getDeviceInfo copies
 * the metadata into a CardReaderDeviceInfo.
 */
package com.fenvevo.readerlib.Devices;

import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;

import java.util.List;

public abstract class CardReaderDevice {
    /**
     * Battery value meaning the reader cannot report a level. mBatteryLevel itself starts at 0
     * until setBatteryLevel is called.
     */
    public static final int BATTERY_READ_UNSUPPORTED = -1;

    /**
     * A device begins READY; start moves it to STARTED and stop to STOPPED. Subclasses may use
     * PAUSED, as the Datecs devices do on unplug.
     */
    public enum ReaderState {
        STATE_READY,
        STATE_STARTED,
        STATE_PAUSED,
        STATE_STOPPED
    }

    public enum DeviceType {
        TYPE_UNKOWN,
        TYPE_ECOM,
        TYPE_EMV,
        TYPE_PINPLUS
    }

    public enum DeviceModel {
        MODEL_UNKOWN,
        MODEL_DATECS_TRRS,
        MODEL_PINPLUS
    }

    /**
     * Each id fixes a type and a model; both Datecs ids share MODEL_DATECS_TRRS and differ only in
     * type.
     */
    public enum DeviceId {
        ID_UNKOWN        (DeviceType.TYPE_UNKOWN,  DeviceModel.MODEL_UNKOWN),
        ID_DATECS_CHIP   (DeviceType.TYPE_ECOM,    DeviceModel.MODEL_DATECS_TRRS),
        ID_DATECS_EMV    (DeviceType.TYPE_EMV,     DeviceModel.MODEL_DATECS_TRRS),
        ID_PINPLUS       (DeviceType.TYPE_PINPLUS, DeviceModel.MODEL_PINPLUS);

        DeviceType mDeviceType;
        DeviceModel mDeviceModel;

        DeviceId(DeviceType type, DeviceModel model) {
            this.mDeviceType = type;
            this.mDeviceModel = model;
        }

        public final DeviceType getType() {
            return mDeviceType;
        }
        public final DeviceModel getModel() {
            return mDeviceModel;
        }

        @Override
        public final String toString() {
            // For ID_PINPLUS this gives "Device: Type=TYPE_PINPLUS, Model=MODEL_PINPLUS"; the
            // constant's own name is not included.
            return String.format("Device: Type=%s, Model=%s", mDeviceType.toString(), mDeviceModel.toString());
        }
    }

    private CardReaderManager mManager;
    private DeviceId mDeviceId;
    private String mSerialNumber;
    private String mDeviceVersion;
    private String mDeviceName;
    private int mBatteryLevel;

    public interface CardInfo {
        int getMonth();
        int getYear();
        String getCard();
        String getHolder();
        byte[] getData();
        boolean isELV();
        boolean isEncrypted();
    }

    public interface OnCardReaderListener {
        void onStarted(CardReaderDevice device);
        void onReady(CardReaderDevice device);
        void onStopped(CardReaderDevice device);
        void onReadComplete(CardReaderDevice device, CardInfo card);
        void onError(CardReaderDevice device, List<ReaderResponse> responses, ReaderError error);

        void onEchoResult(CardReaderDevice device, final ReaderResponse rsp);
        void onEnteredProtectedMode(CardReaderDevice mCardReaderDevice,ReaderResponse readerResponse);
        void onCardStatusResult(CardReaderDevice mCardReaderDevice,ReaderResponse readerResponse);
        void onUpdateFirmwareInfo(CardReaderDevice mCardReaderDevice, UpdateDatecsFirmwareInfo updateFirmwareInfo);
        void onPrepareFileLoadResult(CardReaderDevice mCardReaderDevice);
        void onLoadFileResult(CardReaderDevice mCardReaderDevice);
        void onDeviceInfoReceived(CardReaderDevice mCardReaderDevice);
        void onSetComParams(CardReaderDevice mCardReaderDevice);
        void onDisplayTextPleaseWait(CardReaderDevice mCardReaderDevice);
        void onWaitingForCardResultDatecs(CardReaderDevice mCardReaderDevice, Integer status);
        void onWaitingForCardResultPinPlus(CardReaderDevice mCardReaderDevice, ReaderResponse readerResponse);
        void onProcessedMessage(CardReaderDevice mCardReaderDevice, List<ReaderResponse> readerResponseList);
    }
    /**
     * Public and null until start and again after stop, so callers must check it before invoking
     * callbacks.
     */
    public OnCardReaderListener mListener;

    public CardReaderDevice(CardReaderManager manager, DeviceId id) {
        mManager = manager;
        mDeviceId = id;
    }

    public abstract boolean isReady();
    protected abstract boolean startReaderThread();
    protected abstract boolean stopReaderThread();

    protected ReaderState mReaderState = ReaderState.STATE_READY;

    public boolean start(final OnCardReaderListener listener) {
        // Set before the thread starts so that early callbacks find it. It is kept even when the
        // start fails.
        mListener = listener;
        boolean success = startReaderThread();
        if (success)
            mReaderState = ReaderState.STATE_STARTED;
        return success;
    }
    public boolean stop() {
        // Cleared first, so no callbacks arrive even if stopReaderThread fails and the state stays
        // unchanged.
        mListener = null;
        boolean success = stopReaderThread();
        if (success)
            mReaderState = ReaderState.STATE_STOPPED;
        return success;
    }

    public final DeviceId getDeviceId() {
        return mDeviceId;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        // Type and connection mode are always CHIPSIG over CABLE. The version number may be null,
        // and battery is 0 if never set.
        return new CardReaderDeviceInfo(mDeviceId, mBatteryLevel, mSerialNumber, mDeviceVersion, getDeviceVersionInt(), null, mDeviceName, ReaderType.CHIPSIG, ConnectionMode.CABLE);
    }

    abstract public boolean isConnected();

    // Protected access
    protected final void onCardReaderError(ReaderError error) {
        Log.e("onError(): " + error);
        if (mListener != null) {
            Log.e("onError(): " + error);
            mListener.onError(this, null, error);
        }
    }

    protected Context getContext() {
        // Requires a manager; the context comes from it on each call.
        return mManager.getContext();
    }

    protected CardReaderManager getManager() {
        return mManager;
    }

    public void setBatteryLevel(int level) {
        mBatteryLevel = level;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        mDeviceVersion = deviceVersion;
    }

    public Integer getDeviceVersionInt() {
        try {
            // Dots are removed before parsing: "1.2.3" gives 123, and both "10.2" and "1.02" give
            // 102. A null version or any non-digit such as "1.2a" makes this return null.
            return Integer.parseInt(mDeviceVersion.replace(".", ""));
        } catch (Exception e) {
            // Missing or non-numeric version
            return null;
        }
    }

    public String getDeviceName() {
       return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }
}
