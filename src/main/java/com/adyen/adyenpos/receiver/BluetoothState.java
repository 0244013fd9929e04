package com.adyen.adyenpos.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adyen.adyenpos.service.TerminalConnectIntentService;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.LibraryReal;

/**
 * Follows the Bluetooth adapter: when it goes off the terminal link is closed and reported, when
 * it comes back an eager connection is restarted.
 */
public class BluetoothState extends BroadcastReceiver {
	private static final String tag = "adyen-lib-" + BluetoothState.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			return;
		}
		try {
			AdyenLibraryInterface lib = LibraryReal.getLib();
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_OFF) {
				Log.i(tag, "Bluetooth off");
				if (BtConnection.isActive()) {
					BtConnection.disconnectDevice();
				}
				// broadcasts the connection status to the terminal connection listener
				lib.isConnected();
			} else if (state == BluetoothAdapter.STATE_ON && lib.isEagerConnectionEnabled()) {
				Log.i(tag, "Bluetooth on, restarting eager connection");
				context.startService(new Intent(context, TerminalConnectIntentService.class));
			}
		} catch (NotYetRegisteredException e) {
			Log.i(tag, "Lib not yet registered");
		}
	}
}
