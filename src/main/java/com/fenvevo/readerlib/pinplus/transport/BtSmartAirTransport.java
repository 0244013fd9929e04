package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.AirInputCacheManager;
import com.fenvevo.readerlib.utils.CRC16;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth Smart transport for Air readers. Frames go out raw (no byte stuffing) and are joined
 * on receive by AirInputCacheManager. The service has a data characteristic for both directions
 * plus power-state and wake characteristics, as the GMX PIN CSR service.
 */
@TargetApi(18)
public class BtSmartAirTransport extends BtSmartTransport {

    public static final UUID AIR_PIN_SERVICE_UUID = UUID
            .fromString("07ACF7C2-877A-4699-96FD-BACF51609FE5");
    public static final UUID AIR_LITE_SERVICE_UUID = UUID
            .fromString("9D50389A-E5AF-4A6D-8EF8-76B4DE5C4644");
    public static final List<UUID> PINPLUS_AIR_SERVICE_UUIDS = Arrays
            .asList(AIR_PIN_SERVICE_UUID, AIR_LITE_SERVICE_UUID);

    private static final UUID DATA_CHARACTERISTIC = UUID
            .fromString("B8135FA1-A359-45AC-92A2-191F19669309");
    private static final UUID STATE_CHARACTERISTIC = UUID
            .fromString("6569DEA7-6895-4B3B-A7D4-5D1EF26B5BF0");
    private static final UUID WAKE_CHARACTERISTIC = UUID
            .fromString("0E1703E7-8771-41FB-81F1-1E2F39362429");

    public BtSmartAirTransport(Context context, TransportListener transportListener,
                               ReaderParameters readerParameters) {
        super(context, transportListener, readerParameters);
    }

    @Override
    void prepare() {
        mCacheManager = new AirInputCacheManager(this);
    }

    @Override
    protected List<UUID> getPinPlusServiceUUUIDs() {
        return PINPLUS_AIR_SERVICE_UUIDS;
    }

    @Override
    protected void onPinPlusServiceFound(BluetoothGattService service) {
        mWriteCharacteristic = service.getCharacteristic(DATA_CHARACTERISTIC);
        mReadCharacteristic = mWriteCharacteristic;
        mPowerStateCharacteristic = service.getCharacteristic(STATE_CHARACTERISTIC);
        mWakeCharacteristic = service.getCharacteristic(WAKE_CHARACTERISTIC);

        // The power state comes first; read notifications follow once the reader is on and bonded.
        setCharacteristicNotification(mPowerStateCharacteristic, true);
    }

    @Override
    protected byte[] getWakeUpMessage() {
        byte bluetoothBytes[] = mReaderParameters.getBluetoothName().getBytes();
        CRC16 crc16 = new CRC16();
        crc16.update(bluetoothBytes, 0, bluetoothBytes.length);
        return crc16.toInvertedByteArray();
    }
}
