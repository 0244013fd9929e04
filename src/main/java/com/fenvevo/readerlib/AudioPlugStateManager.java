package com.fenvevo.readerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tracks whether a plug with both headphone and microphone contacts is inserted, based on
 * ACTION_HEADSET_PLUG broadcasts.
 */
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

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isHeadphoneConnected = intent.getExtras().getInt("state", 0) == 1;
                boolean isMicrophoneConnected = intent.getExtras().getInt("microphone", 0) == 1;
                // Headphones without a microphone count as not connected.
                mIsTrrsConnected = isHeadphoneConnected && isMicrophoneConnected;

                if (mListener != null)
                    mListener.onStateChanged(mIsTrrsConnected);
            }
        };

        // ACTION_HEADSET_PLUG is sticky, so this returns the last broadcast, or null if there has
        // been none. That value seeds the state before any plug event.
        Intent intent = mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        if (intent != null) {
            boolean isHeadphoneConnected = intent.getExtras().getInt("state", 0) == 1;
            boolean isMicrophoneConnected = intent.getExtras().getInt("microphone", 0) == 1;

            mIsTrrsConnected = isHeadphoneConnected && isMicrophoneConnected;
        }
    }

    public boolean isTrrsConnected() {
        return mIsTrrsConnected;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            mContext.unregisterReceiver(mReceiver);
        } finally {
            super.finalize();
        }
    }
}
