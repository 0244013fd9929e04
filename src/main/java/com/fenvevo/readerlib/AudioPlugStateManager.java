/*
 * Tracks whether a headset with both headphones and microphone (a TRRS plug) is connected, using
 * the headset-plug broadcast. Registering the receiver in the constructor returns the last sticky
 * headset intent, which seeds the flag at once; later broadcasts update it and notify the
 * listener. The receiver stays registered until finalize unregisters it.
 */
package com.fenvevo.readerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

public class AudioPlugStateManager {
    public interface ConnectionStateChangeListener {
        void onStateChanged(final boolean isConnected);
    }

    private ConnectionStateChangeListener   mListener;
    private BroadcastReceiver               mReceiver;
    private boolean                         mIsTrrsConnected = false;
    private Context                         mContext;

    public AudioPlugStateManager(Context context, ConnectionStateChangeListener listener) {
        mContext = context;
        mListener = listener;

        mReceiver = new PlugReceiver(this);

        // A non-null result is the current sticky headset intent, so the state is known without
        // waiting for a plug event; null leaves the flag false.
        Intent intent = mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        if (intent != null) {
            boolean isHeadphoneConnected = intent.getExtras().getInt("state", 0) == 1;
            boolean isMicrophoneConnected = intent.getExtras().getInt("microphone", 0) == 1;

            // Both extras must be 1: headphones without a microphone (state=1, microphone=0) count
            // as not connected.
            mIsTrrsConnected = isHeadphoneConnected && isMicrophoneConnected;
        }
    }

    /**
     * Holds the manager weakly: the registered receiver must not keep it alive, or finalize could
     * never run to unregister it.
     */
    private static class PlugReceiver extends BroadcastReceiver {
        private final WeakReference<AudioPlugStateManager> mManager;

        PlugReceiver(AudioPlugStateManager manager) {
            mManager = new WeakReference<AudioPlugStateManager>(manager);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager may already have been collected, in which case the broadcast is dropped.
            AudioPlugStateManager manager = mManager.get();
            if (manager == null)
                return;
            boolean isHeadphoneConnected = intent.getExtras().getInt("state", 0) == 1;
            boolean isMicrophoneConnected = intent.getExtras().getInt("microphone", 0) == 1;
            manager.mIsTrrsConnected = isHeadphoneConnected && isMicrophoneConnected;

            // A null listener is allowed; the flag is still updated.
            if (manager.mListener != null)
                manager.mListener.onStateChanged(manager.mIsTrrsConnected);
        }
    }

    public boolean isTrrsConnected() {
        return mIsTrrsConnected;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Runs on the finalizer thread when the manager is collected, which the weak reference
            // in PlugReceiver makes possible.
            mContext.unregisterReceiver(mReceiver);
        } finally {
            super.finalize();
        }
    }
}
