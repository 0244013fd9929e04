/*
 * Carries bytes to and from a reader over a Bluetooth Classic RFCOMM socket. The constructor
 * starts a ConnectThread, which cancels discovery and blocks on connect; on success it hands the
 * socket to a DataThread. The DataThread flags the transport ready on the main thread, then loops
 * reading chunks into an AirInputCacheManager, whose completed messages are posted to the listener
 * on the main thread. sendData writes through the DataThread once it exists, and every caught
 * IOException goes to onFatalError, which clears the ready flag and notifies the listener. cleanup
 * detaches the listener and closes whichever sockets are open.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.readerlib.pinplus.AirInputCacheManager;
import com.fenvevo.readerlib.utils.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BtClassicTransport implements PinPlusTransport {

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord; it is the standard serial port
     * profile id.
     */
    public final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mBluetoothAdapter;

    private ConnectThread mConnectThread;
    private DataThread mDataThread;
    /**
     * Volatile because worker threads and the main thread read it while cleanup clears it; once
     * null, every later callback is skipped.
     */
    private volatile TransportListener mTransportListener;
    /**
     * Becomes true only in the main-thread post from DataThread.run, and false on cleanup or any
     * fatal error.
     */
    private boolean mIsTransportReady;
    private final Handler mHandler;

    public BtClassicTransport(TransportListener transportListener, String deviceAddress) {
        mTransportListener = transportListener;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bound to the main looper so listener callbacks run on the main thread instead of the
        // socket threads.
        mHandler = new Handler(Looper.getMainLooper());

        // Connecting starts straight from the constructor, so the listener must be ready to
        // receive callbacks as soon as construction begins.
        connect(deviceAddress);
    }

    private void connect(String deviceAddress) {

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    @Override
    public void sendData(byte[] data) {

        // Until the socket has connected mDataThread is null, so data sent before then is dropped
        // with no error.
        if (mDataThread != null) {
            mDataThread.write(data);
        }
    }

    @Override
    public void cleanup() {

        // Cleared first so the IOExceptions raised by closing the sockets below do not reach the
        // listener through onFatalError.
        mTransportListener = null;
        mIsTransportReady = false;

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mDataThread != null) {
            mDataThread.cancel();
            mDataThread = null;
        }
    }

    @Override
    public boolean isConnected() {
        return mIsTransportReady;
    }

    private void onFatalError(Exception e) {
        e.getMessage();
        mIsTransportReady = false;

        if (mTransportListener != null) {
            mTransportListener.onFatalTransportError();
        }
    }

    private void manageConnectedSocket(BluetoothSocket socket) {
        mDataThread = new DataThread(socket);
        mDataThread.start();
    }

    private class ConnectThread extends Thread {

        private final BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                onFatalError(e);
            }
            mmSocket = tmp;
        }

        public void run() {
            mBluetoothAdapter.cancelDiscovery();

            // A null socket means creation failed in the constructor, where onFatalError has
            // already been called.
            if (mmSocket == null) {
                return;
            }

            try {
                mmSocket.connect();
            } catch (IOException connectException) {
                // On a failed connect the socket is closed and then the connect error is reported;
                // if closing also fails the listener is notified twice.
                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                    onFatalError(closeException);
                }
                onFatalError(connectException);
                return;
            }

            // Runs on this connect thread, so mDataThread is assigned from a worker thread, not
            // the main thread.
            manageConnectedSocket(mmSocket);
        }

        public void cancel() {
            if (mmSocket == null) {
                return;
            }
            try {
                mmSocket.close();
            } catch (IOException e) {
                onFatalError(e);
            }
        }
    }

    private class DataThread extends Thread implements AirInputCacheManager.MessageListener {

        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private AirInputCacheManager mAirInputCacheManager = new AirInputCacheManager(this);

        public DataThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                onFatalError(e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {

            // Readiness is posted before the read loop starts, so onTransportReady can reach the
            // listener before any onReceive.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIsTransportReady = true;

                    if (mTransportListener != null) {
                        mTransportListener.onTransportReady();
                    }
                }
            });

            int bytes;

            while (true) {
                try {
                    byte[] buffer = new byte[1024];
                    // read blocks until bytes arrive; the 1024-byte buffer is then trimmed to the
                    // count read, so 37 bytes read gives a 37-byte chunk.
                    bytes = mmInStream.read(buffer);
                    buffer = Arrays.copyOf(buffer, bytes);

                    new StringBuilder().append("Bytes received: ").append(HexUtils.bsToString(buffer));

                    // The cache manager joins chunks and calls onMessageComplete once a whole
                    // message has been buffered.
                    mAirInputCacheManager.addChunk(buffer);
                } catch (IOException e) {
                    // The loop ends only here, for example when cancel closes the socket and the
                    // blocked read throws.
                    onFatalError(e);
                    return;
                }
            }
        }

        public void write(byte[] bytes) {
            new StringBuilder().append("write()")
                    .append(HexUtils.bsToString(bytes));
            try {
                // Runs on the caller's thread, not on the data thread that reads.
                mmOutStream.write(bytes);
            } catch (IOException e) {
                onFatalError(e);
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                onFatalError(e);
            }
        }

        @Override
        public void onMessageComplete(final byte[] completeMessage) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (mTransportListener != null) {
                        mTransportListener.onReceive(completeMessage);
                    }
                }
            });
        }
    }

}
