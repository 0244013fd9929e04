/*
 * Keeps one process-wide manager that owns the active card reader and hands it to the attach
 * listener. A PIN+ device is created on the calling thread, and Datecs readers are found by a
 * background task. The manager can also forward headset-plug changes to a listener and post
 * backend log events on an Otto bus. Init must run before getInstance returns non-null. destroy
 * clears the headset listener, which unregisters its receiver, and drops the instance.
 */
package com.fenvevo.readerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.datecs.DatecsReaderDetector;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ReaderParameters;

public class CardReaderManager {
    public interface OnDeviceAttachedListener {
        void onDeviceAttached(CardReaderDevice device);
    }

    public interface OnTrrsStateChangeListener {
        void onTrrs_StateChanged(boolean isConnected);
    }

    private final Bus mEventBus;
    private Context mContext;
    private CardReaderDevice mCardReaderDevice;
    private OnDeviceAttachedListener mDeviceAttachedListener;
    private BroadcastReceiver mReceiver = null;
    private OnTrrsStateChangeListener mOnTrrsStateChangeListener = null;

    /**
     * Set only by the first Init call; null before it and again after destroy.
     */
    private static CardReaderManager sInstance = null;

    private CardReaderManager(Context context, Bus eventBus) {
        mContext = context;
        mEventBus = eventBus;
        // Without a bus the manager still works, but logToBackend discards every event.
        if (mEventBus != null) {
            mEventBus.register(this);
        }
    }

    public CardReaderDevice getDevice() {
        return mCardReaderDevice;
    }
    public void stopDevice() {
        if (mCardReaderDevice != null) {
            // stop also clears the device's own listener, so no callbacks reach the caller after
            // this.
            mCardReaderDevice.stop();
            mCardReaderDevice = null;
        }
    }

    public void setOnDeviceAttachedListener(OnDeviceAttachedListener listener) {
        mDeviceAttachedListener = listener;
    }

    public static void Init(Context context, Bus eventBus) {
        // Later calls are ignored even with a different context or bus; call destroy first to
        // replace them.
        if (sInstance == null)
            sInstance = new CardReaderManager(context, eventBus);
    }

    public static void Init(Context context) {
        Init(context, null);
    }

    public static CardReaderManager getInstance() {
        return sInstance;
    }

    public static void destroy() {
        if (sInstance != null) {
            // Clearing the listener first unregisters the headset receiver while the instance is
            // still reachable. The current device is not stopped here.
            sInstance.setOnTrrsStateChangeListener(null);
            sInstance = null;
        }
    }

    /* Event loging and bus pass */
    public Bus getEventBus() {
        return mEventBus;
    }

    public void setOnTrrsStateChangeListener(OnTrrsStateChangeListener listener) {
        mOnTrrsStateChangeListener = listener;


        // The receiver is registered once, on the first non-null listener. Swapping one listener
        // for another keeps it, since onReceive reads the field on each broadcast. Only setting
        // null unregisters it.
        if (mReceiver == null && mOnTrrsStateChangeListener != null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Because the headset broadcast is sticky, the new receiver gets the current
                    // state right after registration, not only on the next plug change.
                    boolean isHeadphoneConnected = intent.getExtras().getInt("state", 0) == 1;
                    boolean isMicrophoneConnected = intent.getExtras().getInt("microphone", 0) == 1;

                    // Checked again because the listener may have been cleared between
                    // registration and delivery.
                    if (mOnTrrsStateChangeListener != null)
                        mOnTrrsStateChangeListener.onTrrs_StateChanged(isHeadphoneConnected && isMicrophoneConnected);
                }
            };

            mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } else
        if (mReceiver != null && mOnTrrsStateChangeListener == null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public OnTrrsStateChangeListener getOnTrrsStateChangeListener() {
        return mOnTrrsStateChangeListener;
    }

    public Context getContext() {
        return mContext;
    }

    // Init PIN Plus device
    public void attachPinPlusDevice(ReaderParameters parameters) {
        // The device keeps this manager for its context and for logging.
        mCardReaderDevice = new PinPlusReaderDevice(this, CardReaderDevice.DeviceId.ID_PINPLUS, parameters);
        mCardReaderDevice.setDeviceName("PIN+");
        ((PinPlusReaderDevice) mCardReaderDevice).attachDevice();
    }

    public void attachDatecsDevice() {
        class DeviceConnectionThread extends AsyncTask<Void, Void, CardReaderDevice> {
            @Override
            protected CardReaderDevice doInBackground(Void... voids) {
                // Detection runs in doInBackground, off the main thread. onPostExecute then passes
                // whatever device it returns, including null, to deviceAttached on the main
                // thread.
                DatecsReaderDetector readerDetector = new DatecsReaderDetector(getContext(), CardReaderManager.this);
                return readerDetector.getConnectedDevice();
            }

            @Override
            protected void onPostExecute(CardReaderDevice cardReaderDevice) {
                CardReaderManager.this.deviceAttached(cardReaderDevice);
            }
        }

        new DeviceConnectionThread().execute();
    }


    public void deviceAttached(CardReaderDevice device) {
        // If destroy ran while detection was in progress, the result is discarded. Otherwise the
        // attach listener is called without a null check, so it must be set before attaching.
        if (sInstance != null) {
            mCardReaderDevice = device;
            mDeviceAttachedListener.onDeviceAttached(device);
        }
    }

    /**
     * Events are posted to the bus, when one is set, on the main thread. Calls from other threads
     * are queued onto the main looper.
     */
    public void logToBackend(final BackendLogEvent event) {
        if (mEventBus == null) {
            return;
        }
        // When already on the main thread the event is posted at once, keeping it in order with
        // the caller's other work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            getEventBus().post(event);
        } else {
            // From other threads the post is queued on the main looper and runs later, in the
            // order queued.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getEventBus().post(event);
                }
            });
        }
    }
}
