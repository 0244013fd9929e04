/*
 * Bluetooth Low Energy transport to a PIN+ card reader. It opens a GATT connection to the
 * configured address, finds the service a subclass names, wakes the reader through its power-state
 * characteristic, bonds when needed, and reports readiness once notifications on the read
 * characteristic are switched on. GATT callbacks hand most follow-up work as messages to a private
 * BLE worker thread, while timeouts run on a Handler bound to the constructing thread's looper.
 * Outgoing data is split into 20-byte chunks written one at a time, and the sender and the write
 * callback meet at a two-party barrier after each chunk. Incoming notifications feed the
 * CacheManager, and complete messages are decoded and forwarded with repeated NACKs dropped. Any
 * failure runs a one-time cleanup and reports a fatal error, and the instance is not reconnected
 * afterwards.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.CacheManager;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.util.BluetoothDeviceUtils;
import com.fenvevo.readerlib.pinplus.util.BluetoothUtils;
import com.fenvevo.readerlib.pinplus.util.ChunkUtil;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the setup step, the service UUIDs, the wake-up payload and the characteristic
 * lookup for the found service, and may override encodeData, decode and onTransportReady to wrap
 * the byte stream or delay readiness.
 */
@TargetApi(18)
abstract class BtSmartTransport extends BluetoothGattCallback implements CacheManager.MessageCompleteListener, PinPlusTransport {

    /**
     * Standard Client Characteristic Configuration descriptor; writing it is what turns
     * notifications on at the reader, and its write completion on the read characteristic is the
     * readiness signal.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Maximum payload per characteristic write. sendData splits every outgoing message into pieces
     * no longer than this.
     */
    private static final int CHUNK_SIZE = 20;
    /**
     * Power-state values reported as the first byte of the power-state characteristic;
     * onPowerStateRead compares them with the unboxed mPowerState.
     */
    private static final int DEVICE_POWER_STATE_ON = 0x31;
    private static final int DEVICE_POWER_STATE_ON_UNSECURED = 0x34;
    private static final int DEVICE_POWER_STATE_OFF = 0x30;
    private static final int DEVICE_POWER_STATE_OFF_UNSECURED = 0x33;
    /**
     * Wake-up timeout used after writing the wake message; an Air reader in the unsecured off
     * state gets the longer value below.
     */
    private static final int WAKEUP_TIMEOUT_MS = 3000;
    private static final int WAKEUP_TIMEOUT_AIR_UNSECURED_MS = 5000;

    /**
     * Receives readiness, sent messages, received messages, disconnects and fatal errors, and
     * controls the init timeout while bonding.
     */
    final TransportListener mTransportListener;
    final ReaderParameters mReaderParameters;
    /**
     * Reassembles notification chunks from the read characteristic and is reset at the start of
     * each sendData.
     */
    CacheManager mCacheManager;
    /**
     * Set by connect and again on each connected callback, nulled by close; many methods treat
     * null as not initialized.
     */
    BluetoothGatt mBluetoothGatt;

    // Characteristics
    BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * Characteristic fields are filled outside this class, presumably by onPinPlusServiceFound; a
     * null mReadCharacteristic after bonding causes service discovery to be repeated.
     */
    BluetoothGattCharacteristic mReadCharacteristic;
    BluetoothGattCharacteristic mPowerStateCharacteristic;
    BluetoothGattCharacteristic mWakeCharacteristic;

    /**
     * Two parties: the thread in sendData and the GATT write callback for mWriteCharacteristic.
     * Each chunk is released only when both have arrived, so at most one chunk write is in flight.
     * cleanBt resets it, which breaks any waiting party.
     */
    private CyclicBarrier mWriteBarrier = new CyclicBarrier(2);
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set once by cleanup and never cleared, so cleanBt runs at most once per instance and later
     * write callbacks skip the barrier.
     */
    private AtomicBoolean mIsCleanupInProgress = new AtomicBoolean();
    protected final Context mContext;
    /**
     * True only between the CCCD write completion on the read characteristic and cleanBt;
     * isConnected and the power-state logic depend on it.
     */
    private boolean mIsTransportReady;
    /**
     * Cleared at each sendData; set by the first NACK reply, which stops further chunks and drops
     * later NACKs for the same message.
     */
    private boolean mNackReceived;
    /**
     * Created with the no-argument Handler, so the constructor must run on a thread with a Looper;
     * holds the wake-up timeout and the delayed bond check.
     */
    final Handler mTimeoutHandler;
    /**
     * Mirrors BluetoothProfile states; connect sets CONNECTING, the connection callback overwrites
     * it, and disconnect sets DISCONNECTING to avoid a second request.
     */
    private int mConnectionState;
    private Handler mBTSmartHandler;
    private BroadcastReceiver mBluetoothBondingStateReceiver;
    /**
     * Null until the first power-state notification and again after cleanup; a boxed Byte so that
     * the unset case is visible.
     */
    private Byte mPowerState;

    // BT Handler messages
    private static final int MSG_CONNECTED = 10;
    /**
     * Message codes for the BLE worker handler; each carries its payload in msg.obj, a
     * BluetoothGatt or a byte array.
     */
    private static final int MSG_SERVICES_DISCOVERED = 20;
    private static final int MSG_NOTIFY_POWER_STATE_CHANGED = 40;
    private static final int MSG_WRITE_DATA = 50;
    /**
     * Time of construction, used only to log how long the transport took to become ready.
     */
    private final long mStartTime;

    /**
     * Construction starts the whole connection sequence: the worker thread and handlers must exist
     * before connect, because GATT callbacks post to them, and prepare runs before the receiver
     * and connect so subclass setup is in place first.
     */
    public BtSmartTransport(Context context, TransportListener transportListener, ReaderParameters readerParameters) {
        HandlerThread bleWorkerThread = new HandlerThread("BLE-Worker");
        bleWorkerThread.start();
        mBTSmartHandler = new Handler(bleWorkerThread.getLooper(), new BtSmartCommunicationCallback());
        mContext = context;
        mTransportListener = transportListener;
        mReaderParameters = readerParameters;
        // Bound to the calling thread's looper; timeout runnables therefore run there, not on the
        // BLE worker.
        mTimeoutHandler = new Handler();
        prepare();
        initBondingStateReceiver();
        mStartTime = System.currentTimeMillis();
        // The boolean result is ignored; if no adapter exists, connect returns false without
        // reporting anything.
        initializeBluetooth();
        connect(mReaderParameters.getAddress());
    }

    /**
     * Subclass setup run inside the constructor before any Bluetooth activity.
     */
    abstract void prepare();

    /**
     * Called on the worker thread once the reader reports an on state before readiness. Only the
     * exact secured on value on an Air or PIN light reader goes through bonding; the unsecured on
     * value or another reader type enables notifications at once. Both paths first clear the
     * pending wake-up timeout.
     */
    private void onDevicePoweredOn() {
        // Air or PIN light reader powered on -> Trigger bonding
        if (mPowerState == DEVICE_POWER_STATE_ON && (mReaderParameters.getReaderType() == ReaderType.PINPLUS_AIR || mReaderParameters.isPinLight())) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            // After 2000 ms the bond state is checked: an unbonded device is asked to bond and the
            // broadcast receiver continues the flow, a bonded one proceeds straight to
            // onDeviceBonded.
            mTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice bluetoothDevice = mBluetoothGatt.getDevice();
                    int bondState = bluetoothDevice.getBondState();
                    Log.v("Bond state " + BluetoothUtils.getBondStateString(bondState));
                    if (bondState != BluetoothDevice.BOND_BONDED) {
                        bondDevice(bluetoothDevice);
                    } else {
                        onDeviceBonded();
                    }
                }
            }, 2000);
        } else {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            enableReadNotifications();
        }
    }

    /**
     * The receiver acts only on bond-state broadcasts for the configured reader address, compared
     * case-insensitively; other registered actions just log.
     */
    private void initBondingStateReceiver() {
        mBluetoothBondingStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();
                final Bundle bundle = intent.getExtras();

                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice device = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        // Bond changes of other devices are ignored by breaking out of the outer
                        // switch.
                        if (!device.getAddress().equalsIgnoreCase(mReaderParameters.getAddress())) {
                            break;
                        }
                        int previousBondState = bundle.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
                        int bondState = bundle.getInt(BluetoothDevice.EXTRA_BOND_STATE);

                        Log.v(device.getName() + ": Bond state changed from " + BluetoothUtils.getBondStateString(previousBondState) + " to " + BluetoothUtils.getBondStateString(bondState));

                        switch (bondState) {
                            case BluetoothDevice.BOND_NONE:
                                // Losing a bond during bonding is fatal, while losing an existing
                                // bond triggers a new bonding attempt; a change to none from any
                                // other state is ignored.
                                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                    Log.w("Bonding failed with " + device.getName());
                                    // If re-bonding fails, inform transport client about failure
                                    onBondingFailed();
                                } else if (previousBondState == BluetoothDevice.BOND_BONDED) {
                                    // Bond was removed, bond again
                                    bondDevice(device);
                                }
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                Log.v("Bonding to " + device.getName());
                                // We don't want the Init timeout to be triggered while bonding
                                mTransportListener.cancelInitTimeout();
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                Log.e("BONDING SUCCESSFUL");
                                onDeviceBonded();
                                break;
                        }
                        break;
                    default:
                        Log.w("Unhandled action " + action);
                        break;
                }
            }
        };

        // ACTION_STATE_CHANGED is added twice, and found-device and scan-mode broadcasts are
        // registered too; all of them reach the default branch and are only logged.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Registered here and unregistered only in cleanBt, so every instance must be cleaned up
        // to release it.
        mContext.registerReceiver(mBluetoothBondingStateReceiver, intentFilter);
    }

    private void onBondingFailed() {
        onCommunicationFailed();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void bondDevice(BluetoothDevice device) {
        // A false result is only logged; the flow then waits for a bond broadcast that may not
        // come, leaving the init timeout to end it.
        if (!BluetoothDeviceUtils.createBond(device)) {
            Log.e("Error while bonding!");
        }
    }

    /**
     * Re-arms the init timeout cancelled while bonding, then continues to notification enabling,
     * or restarts from service discovery if the characteristics were not yet set.
     */
    private void onDeviceBonded() {
        mTransportListener.installInitTimeout();

        if (mReadCharacteristic != null) {
            enableReadNotifications();
        } else {
            // It seems the bonding and pairing was triggered before the Service discovery was completed!
            // In that case, discover services again! (onServicesDiscovered will be called again)
            Log.w("Bonding triggered before service discovery, triggering services discovery again");
            // Posts MSG_CONNECTED again, so the worker calls discoverServices and
            // onServicesDiscovered runs a second time.
            onDeviceConnected();
        }
    }

    /**
     * The readiness chain starts here: the descriptor write it issues ends in onDescriptorWrite,
     * which marks the transport ready.
     */
    void enableReadNotifications() {
        setCharacteristicNotification(mReadCharacteristic, true);
    }

    /**
     * Reuses an existing adapter; returns false only when the device has no Bluetooth adapter.
     */
    private boolean initializeBluetooth() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.e("Unable to initialize Bluetooth adapter");
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isConnected() {
        return mBluetoothGatt != null
                && mConnectionState == BluetoothProfile.STATE_CONNECTED
                && mIsTransportReady;
    }

    /**
     * Called only from the constructor. A second call on the same instance throws because
     * mBluetoothGatt is already set; a null adapter or address returns false with no listener
     * callback.
     */
    private boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }

        if (mBluetoothGatt != null) {
            throw new RuntimeException("BluetoothGATT not null");
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("Device not found. Unable to connect.");
            onCommunicationFailed();
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        Log.i("Connect to Gatt of " + device);
        // Passing this registers the instance as the GATT callback, so all overridden on* methods
        // below receive events for this connection.
        mBluetoothGatt = device.connectGatt(mContext, false, this);
        return true;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i("onConnectionStateChange(): " + BluetoothUtils.getBluetoothGattStateString(newState));
        // Stored before acting so that disconnect sees STATE_DISCONNECTED and does not ask again.
        mConnectionState = newState;

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mBluetoothGatt = gatt;
            onDeviceConnected();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Cleanup runs before the listener hears of the disconnect; if cleanup already ran,
            // only the listener call happens.
            cleanup();
            // Gatt disconnected
            mTransportListener.onTransportDisconnected();
        }
    }

    /**
     * Service discovery is started on the worker thread rather than in the GATT callback; also
     * reused after bonding to repeat discovery.
     */
    protected void onDeviceConnected() {
        mBTSmartHandler.obtainMessage(MSG_CONNECTED, mBluetoothGatt).sendToTarget();
    }

    @Override
    public synchronized void sendData(byte[] data) {
        mNackReceived = false;
        if (isConnected()) {
            // Clears any partial incoming message so the reply to this message is assembled from
            // fresh chunks.
            mCacheManager.reset();
            data = encodeData(data);
            List<byte[]> oChunks = ChunkUtil.chunk(data, CHUNK_SIZE);
            for (int i = 0; i < oChunks.size(); i++) {
                if (!isConnected()) {
                    onCommunicationFailed();
                    return;
                }

                // A NACK reply to this message stops sending the remaining chunks without
                // reporting success.
                if (mNackReceived) return;

                // Pauses 10 ms before every fifth chunk after the first; with 12 chunks the pauses
                // come before indexes 5 and 10.
                if ((i > 0) && ((i % 5) == 0)) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Characteristic writes are done on the BLE worker thread
                mBTSmartHandler.obtainMessage(MSG_WRITE_DATA, oChunks.get(i)).sendToTarget();
                // Blocks until onCharacteristicWrite for this chunk also reaches the barrier, or
                // until cleanup resets it and the broken barrier reports a failure.
                writeBarrierAwait();
                if (mIsCleanupInProgress.get()) return;
            }
            // Reports the encoded bytes, as hex, only after every chunk was written.
            mTransportListener.onMessageSent(HexUtils.bsToString(data, false));
        } else {
            onCommunicationFailed();
        }
    }

    /**
     * Identity by default; subclasses may wrap the outgoing bytes before chunking.
     */
    protected byte[] encodeData(byte[] data) {
        return data;
    }

    /**
     * Shared by the sender and the write callback; an interruption or a reset barrier is treated
     * as a communication failure.
     */
    private void writeBarrierAwait() {
        try {
            mWriteBarrier.await();
        } catch (InterruptedException e) {
            Log.e("Thread await interrupted: ", e);
            onCommunicationFailed();
        } catch (BrokenBarrierException e) {
            Log.e("Barrier broken: ", e);
            onCommunicationFailed();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed write is reported, but the barrier is still reached below so the waiting sender
        // is released.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.v("Wrote characteristic successfully: " + HexUtils.bsToString(characteristic.getValue(), false));
        } else {
            Log.e("Error writing characteristic! Status code " + BluetoothUtils.getGattOperationStateString(status));
            onCommunicationFailed();
        }

        // If characteristic is Write Characteristic, release the waiting sender. After cleanup
        // the barrier has been reset and no sender will come, so waiting would block this thread.
        if (characteristic.equals(mWriteCharacteristic) && !mIsCleanupInProgress.get()) {
            writeBarrierAwait();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        Log.v("onCharacteristicChanged: " + HexUtils.bsToString(bluetoothGattCharacteristic.getValue(), false));

        // Power-state changes are handled on the worker thread with a copy of the value taken now;
        // read-characteristic chunks go straight to the cache manager on this callback.
        if (bluetoothGattCharacteristic.equals(mPowerStateCharacteristic)) {
            mBTSmartHandler.obtainMessage(MSG_NOTIFY_POWER_STATE_CHANGED, bluetoothGattCharacteristic.getValue().clone()).sendToTarget();
        } else if (bluetoothGattCharacteristic.equals(mReadCharacteristic)) {
            mCacheManager.addChunk(bluetoothGattCharacteristic.getValue());
        }
    }

    /**
     * Enabling needs two steps: the local notification switch and a write of the CCCD descriptor
     * to the reader, whose completion arrives in onDescriptorWrite. A missing adapter, GATT or
     * characteristic is fatal, and a null characteristic is also reported to the backend.
     */
    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("BluetoothAdapter not initialized");
            onCommunicationFailed();
        } else if (characteristic == null) {
            Log.w("Characteristic can not be null");
            // Report this case to the backend
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("android_ bt_transport", "characteristic_null");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CardReaderManager.getInstance().logToBackend(new BackendLogEvent(jsonObject));
            onCommunicationFailed();
        } else {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            if (enabled) {
                Log.v("Enabling notification for characteristic " + characteristic.getUuid());
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                Log.v("Disabling notification for characteristic " + characteristic.getUuid());
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public void onMessageComplete(byte[] msg) {
        Log.v("Message received: " + HexUtils.bsToString(msg, false));
        byte[] decodedMessage = decode(msg);
        boolean forwardMessage = shouldForwardMessage(decodedMessage);
        if (forwardMessage) {
            Log.v("Forwarding message: " + HexUtils.bsToString(decodedMessage));
            mTransportListener.onReceive(decodedMessage);
        } else {
            Log.v("Ignoring message (Nack): " + HexUtils.bsToString(decodedMessage));
        }
    }

    /**
     * Identity by default; subclasses may unwrap incoming bytes.
     */
    protected byte[] decode(byte[] msg) {
        return msg;
    }


    /**
     * Returns false only for a parseable NACK that follows an earlier NACK since the last
     * sendData. The first NACK is forwarded and sets the flag that also halts chunk sending; null,
     * empty and unparseable messages are forwarded.
     */
    private boolean shouldForwardMessage(byte[] message) {
        try {
            if (message != null && message.length != 0) {
                BaseMessage baseMessage = new BaseMessage(message, true);
                if (baseMessage.isNack()) {
                    if (mNackReceived) {
                        return false;
                    } else {
                        mNackReceived = true;
                        Log.v("First Nack: " + HexUtils.bsToString(message));
                    }
                }
            }
        } catch (PinPlusParseErrorException e) {
            // Unparseable messages are forwarded
        }
        return true;
    }

    /**
     * Silently does nothing when not initialized; the result arrives in onCharacteristicRead,
     * which only logs or reports failure.
     */
    protected void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("BluetoothAdapter not initialized");
            return;
        }
        Log.v("Reading characteristic " + characteristic.getUuid());
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Turns a readiness report arriving after cleanup, which clears mIsTransportReady, into a
     * fatal error instead of telling the listener the transport is ready.
     */
    void sendTransportReady() {
        if (!mIsTransportReady) {
            Log.e("Transport has been disconnected while waiting for reader to wake up");
            onCommunicationFailed();
        } else {
            Log.v(String.format("sendTransportReady() called after %s ms", (System.currentTimeMillis() - mStartTime)));
            mTransportListener.onTransportReady();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Successful discovery is handed to the worker, which picks the PIN+ service; a failed
        // discovery is fatal.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mBTSmartHandler.obtainMessage(MSG_SERVICES_DISCOVERED, gatt).sendToTarget();
        } else {
            Log.e("Discovery failed: onServicesDiscovered() received: " + BluetoothUtils.getGattOperationStateString(status));
            onCommunicationFailed();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only the status is acted on; the value read is logged and not passed on.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.v("Read characteristic successfully: " + HexUtils.bsToString(characteristic.getValue(), false));
        } else {
            Log.e("Error reading characteristic! Status code: " + BluetoothUtils.getGattOperationStateString(status));
            onCommunicationFailed();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.v("onDescriptorRead " + HexUtils.bsToString(descriptor.getValue(), false));
        } else {
            Log.e("Error reading descriptor! Status code: " + BluetoothUtils.getGattOperationStateString(status));
            onCommunicationFailed();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.v("onDescriptorWrite() Wrote: " + HexUtils.bsToString(descriptor.getValue(), false));
            // Only the CCCD write on the read characteristic counts; descriptor writes on other
            // characteristics, such as the power-state one, only log.
            if (descriptor.getCharacteristic().equals(mReadCharacteristic) &&
                    descriptor.getUuid().equals(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))) {
                mIsTransportReady = true;
                onTransportReady();
            }
        } else {
            Log.e("Error writing descriptor! Status code " + BluetoothUtils.getGattOperationStateString(status));
            onCommunicationFailed();
        }
    }

    /**
     * Overridable hook between marking the transport ready and telling the listener; by default
     * reports readiness at once.
     */
    protected void onTransportReady() {
        sendTransportReady();
    }

    /**
     * Runs cleanup first so the transport is torn down before the listener hears of the fatal
     * error. May be reached more than once for one failure; cleanup itself runs once.
     */
    void onCommunicationFailed() {
        cleanup();

        mTransportListener.onFatalTransportError();
    }

    @Override
    public void cleanup() {
        if (mIsCleanupInProgress.compareAndSet(false, true)) {
            cleanBt();
        }
    }

    /**
     * Order matters: the receiver and timeouts are dropped first so no new bonding or wake-up step
     * starts, the worker looper quits, the barrier reset releases a sender blocked in sendData,
     * and only then is the GATT link disconnected and, after a 100 ms pause, closed. Can run on
     * the worker thread itself, as quitting its own looper only stops further messages.
     */
    protected void cleanBt() {
        if (mBluetoothBondingStateReceiver != null) {
            mContext.unregisterReceiver(mBluetoothBondingStateReceiver);
            mBluetoothBondingStateReceiver = null;
        }
        mIsTransportReady = false;
        mPowerState = null;
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mBTSmartHandler.removeCallbacksAndMessages(null);
        mBTSmartHandler.getLooper().quit();
        mWriteBarrier.reset();
        disconnect();
        SystemClock.sleep(100);
        close();
    }

    /**
     * Requests a disconnect only once; the resulting disconnected callback calls cleanup again,
     * which the cleanup flag turns into a no-op.
     */
    protected void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("BluetoothAdapter not initialized");
        } else if (!(mConnectionState == BluetoothProfile.STATE_DISCONNECTING
                || mConnectionState == BluetoothProfile.STATE_DISCONNECTED)) {
            // Prevent disconnect from being triggered more than once
            mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * After close mBluetoothGatt is null, so isConnected, writes and notification changes all take
     * their not-initialized paths.
     */
    protected void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }


    /**
     * Payload written to the wake characteristic when the reader reports an off state before
     * readiness.
     */
    protected abstract byte[] getWakeUpMessage();

    /**
     * Checked in list order after discovery; the first UUID present on the device is used, so
     * order sets priority.
     */
    protected abstract List<UUID> getPinPlusServiceUUUIDs();

    /**
     * Called on the BLE worker thread with the chosen service; later steps read the characteristic
     * fields set from it.
     */
    protected abstract void onPinPlusServiceFound(BluetoothGattService bluetoothGattService);

    /**
     * Runs on the BLE worker thread and serializes discovery handling, power-state handling and
     * characteristic writes there; unknown message codes are ignored and every message counts as
     * handled.
     */
    private class BtSmartCommunicationCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Log.v("Message to handle for GATT: " + msg);
            switch (msg.what) {
                case MSG_CONNECTED:
                    handleConnected((BluetoothGatt) msg.obj);
                    break;
                case MSG_SERVICES_DISCOVERED:
                    handleServicesDiscovered((BluetoothGatt) msg.obj);
                    break;
                case MSG_NOTIFY_POWER_STATE_CHANGED:
                    onPowerStateRead((byte[]) msg.obj);
                    break;
                case MSG_WRITE_DATA:
                    byte[] data = (byte[]) msg.obj;
                    // A write that cannot be started is fatal; cleanup then resets the barrier so
                    // the waiting sender is released.
                    if (!writeCharacteristic(mWriteCharacteristic, data)) {
                        onCommunicationFailed();
                    }
                    break;
            }
            return true;
        }

        private void handleConnected(BluetoothGatt bluetoothGatt) {
            Log.v("Connected to GATT server on name: " + bluetoothGatt.getDevice().getName() + " / address: " + bluetoothGatt.getDevice().getAddress());
            // Attempts to discover services after successful connection.
            bluetoothGatt.discoverServices();
        }

        private void handleServicesDiscovered(BluetoothGatt bluetoothGatt) {
            // The first service found wins and later UUIDs are not checked; if none is present the
            // connection fails.
            for (UUID serviceUUID : getPinPlusServiceUUUIDs()) {
                if (bluetoothGatt.getService(serviceUUID) != null) {
                    Log.v("There is a service for UUID: " + serviceUUID);
                    onPinPlusServiceFound(bluetoothGatt.getService(serviceUUID));
                    return;
                }
            }
            Log.e("'Discovery failed: No PIN+ Service found");
            onCommunicationFailed();
        }

        /**
         * Returns false when not initialized or the characteristic is missing; otherwise returns
         * whether the GATT stack accepted the write request, with the completion arriving in
         * onCharacteristicWrite.
         */
        private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] oData) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                return false;
            }

            if (characteristic == null) {
                Log.w("characteristic not initialized");
                return false;
            }

            Log.v("Writing " + HexUtils.bsToString(oData, false) + " to " + characteristic.getUuid());
            characteristic.setValue(oData);
            return mBluetoothGatt.writeCharacteristic(characteristic);
        }

        /**
         * Only the first byte is used. An off state after readiness ends the connection; an off
         * state before readiness writes the wake-up message and arms a timeout, 3000 ms or 5000 ms
         * for an unsecured Air reader, that onDevicePoweredOn cancels. An on state before
         * readiness continues to onDevicePoweredOn; other values, or an on state after readiness,
         * do nothing.
         */
        private void onPowerStateRead(byte[] bytes) {

            mPowerState = bytes[0];
            Log.v("Power State:" + HexUtils.bsToString(bytes));

            if (mPowerState == DEVICE_POWER_STATE_OFF || mPowerState == DEVICE_POWER_STATE_OFF_UNSECURED) {
                if (mIsTransportReady) {
                    // The reader went off while in use; the disconnect callback then cleans up and
                    // reports the disconnect.
                    disconnect();
                } else if (!writeCharacteristic(mWakeCharacteristic, getWakeUpMessage())) {
                    Log.e("Error powering on device");
                    onCommunicationFailed();
                } else {
                    int timeout = WAKEUP_TIMEOUT_MS;
                    if (mPowerState == DEVICE_POWER_STATE_OFF_UNSECURED && mReaderParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
                        timeout = WAKEUP_TIMEOUT_AIR_UNSECURED_MS;
                    }

                    mTimeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("Wakeup timeout reached");
                            onCommunicationFailed();
                        }
                    }, timeout);
                }
            } else if ((mPowerState == DEVICE_POWER_STATE_ON || mPowerState == DEVICE_POWER_STATE_ON_UNSECURED) && !mIsTransportReady) {
                onDevicePoweredOn();
            }
        }
    }
}
