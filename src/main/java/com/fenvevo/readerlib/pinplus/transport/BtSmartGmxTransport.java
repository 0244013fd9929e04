/*
 * Adapts the Bluetooth Smart transport to GMX readers through the base class's hooks.
 * onPinPlusServiceFound picks characteristics by service: the PINCSR, wake-fix and lite services
 * use one data characteristic for both directions plus power state and wake characteristics, with
 * notifications on the state one, while the other services use a single data characteristic with
 * notifications on it. Outgoing data is framed by BtSmartGmxEncodeUtil, in the end-of-message form
 * chosen by setNewEOMSupported, and incoming data is decoded by the same utility. prepare installs
 * a GmxInputCacheManager, and readiness is announced after a delay for WUBLE readers.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.GmxInputCacheManager;
import com.fenvevo.readerlib.pinplus.util.BtSmartGmxEncodeUtil;
import com.fenvevo.readerlib.utils.CRC16;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class BtSmartGmxTransport extends BtSmartTransport {

    // Readers Smart BT Service
    public static final UUID GMX_SERVICE_UUID = UUID
            .fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F0");
    public static final UUID GMX_WUBLE_SERVICE_UUID = UUID
            .fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F1");
    // Readers Smart BT Service with CSR chip and state management
    public static final UUID GMX_PINCSR_SERVICE_UUID = UUID
            .fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4B");
    public static final UUID GMX_PINCSR_WAKE_FIX_SERVICE_UUID = UUID
            .fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4C");
    public static final UUID GMX_PIN_LITE_SERVICE_UUID = UUID
            .fromString("11A7A236-D841-42D1-A99C-061C6E909BF9");
    /**
     * All five accepted services, returned unchanged by getPinPlusServiceUUUIDs.
     */
    public static final List<UUID> PINPLUS_GMX_SERVICE_UUIDS = Arrays
            .asList(GMX_SERVICE_UUID, GMX_WUBLE_SERVICE_UUID, GMX_PINCSR_SERVICE_UUID,
                    GMX_PINCSR_WAKE_FIX_SERVICE_UUID, GMX_PIN_LITE_SERVICE_UUID);

    private static final UUID DATA_CHARACTERISTIC = UUID
            .fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C");

    private static final UUID PINCSR_STATE_CHARACTERISTIC = UUID
            .fromString("D329A8CB-B872-4C13-971B-72BCA85EF0CD");
    private static final UUID PINCSR_WAKE_CHARACTERISTIC = UUID
            .fromString("4E6EFAB4-7028-49D4-8458-95E69A93607D");
    private static final UUID PINCSR_DATA_CHARACTERISTIC = UUID
            .fromString("D1F4C2D0-F8C2-4565-9349-E0312EFFD1EE");

    /**
     * Set only by setNewEOMSupported and never cleared here; encodeData passes it on to choose the
     * end-of-message form.
     */
    private boolean mIsNewEOMSupported;

    public BtSmartGmxTransport(Context context, TransportListener transportListener,
                               ReaderParameters readerParameters) {
        super(context, transportListener, readerParameters);
    }

    @Override
    public void prepare() {
        // Each call replaces the cache manager with a new one, so any partial input held by the
        // previous one is dropped.
        mCacheManager = new GmxInputCacheManager(this);
    }

    @Override
    protected List<UUID> getPinPlusServiceUUUIDs() {
        return PINPLUS_GMX_SERVICE_UUIDS;
    }

    @Override
    protected void onPinPlusServiceFound(BluetoothGattService service) {
        // The three CSR-style services share one characteristic layout; any other accepted service
        // falls through to DATA_CHARACTERISTIC.
        if (service.getUuid().equals(GMX_PINCSR_SERVICE_UUID)
                || service.getUuid().equals(GMX_PINCSR_WAKE_FIX_SERVICE_UUID)
                || service.getUuid().equals(GMX_PIN_LITE_SERVICE_UUID)) {
            mWriteCharacteristic = service.getCharacteristic(PINCSR_DATA_CHARACTERISTIC);
            mReadCharacteristic = mWriteCharacteristic;

            mPowerStateCharacteristic = service.getCharacteristic(PINCSR_STATE_CHARACTERISTIC);
            mWakeCharacteristic = service.getCharacteristic(PINCSR_WAKE_CHARACTERISTIC);

            // For these services this method enables notifications on the power state
            // characteristic only, not on the data characteristic.
            setCharacteristicNotification(mPowerStateCharacteristic, true);
        } else {
            mWriteCharacteristic = service.getCharacteristic(DATA_CHARACTERISTIC);
            mReadCharacteristic = mWriteCharacteristic;

            setCharacteristicNotification(mReadCharacteristic, true);
        }
    }

    @Override
    protected byte[] getWakeUpMessage() {
        // The wake-up payload is the CRC16 of the reader's Bluetooth name bytes in the platform
        // default charset, returned through CRC16's inverted byte array.
        byte bluetoothBytes[] = mReaderParameters.getBluetoothName().getBytes();
        CRC16 crc16 = new CRC16();
        crc16.update(bluetoothBytes, 0, bluetoothBytes.length);
        return crc16.toInvertedByteArray();
    }

    @Override
    protected void onTransportReady() {
        // WUBLE readers wait 2 seconds on a separate thread before readiness is sent, while other
        // readers get it at once on the calling thread; an interrupt only cuts the wait short.
        if (mReaderParameters.isWubleReader()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendTransportReady();
                }
            }.start();
        } else {
            sendTransportReady();
        }
    }

    @Override
    protected byte[] encodeData(byte[] data) {
        return BtSmartGmxEncodeUtil.encode(data, mIsNewEOMSupported);
    }

    @Override
    protected byte[] decode(byte[] data) {
        return BtSmartGmxEncodeUtil.decode(data);
    }

    public void setNewEOMSupported() {
        mIsNewEOMSupported = true;
    }
}
