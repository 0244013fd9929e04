package com.adyen.adyenpos.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;

/**
 * Starts a PSP sync when the network comes back, provided the app is registered.
 */
public class ConnectivityChange extends BroadcastReceiver {
	private static final String tag = "adyen-lib-" +
			ConnectivityChange.class.getSimpleName();
	/**
	 * These flags are static so they survive from one broadcast to the next. busy is cleared
	 * when starting a sync throws or when connectivity is lost. synced is set once and never cleared here, so the Wi-Fi path
	 * syncs at most once per process.
	 */
	private static boolean busy = false;
	private static boolean synced = false;

	// Starts a PSP sync when connectivity returns or a Wi-Fi network connects
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing noConnectivity extra counts as connected. Null extras end up in the
			// generic catch below.
			boolean noConnectivity = intent.getExtras().getBoolean("noConnectivity", false);
			if (noConnectivity) {
				busy = false;
			}
			final AdyenLibraryInterface lib = LibraryReal.getLib();

			if (!noConnectivity && !busy) {
				if (lib.isAppRegistered()) {
					Log.d(tag, "connectivity changed");
					busy = true;
					try {
						lib.initiatePspSync(null);
					} catch (NoDefaultDeviceException ndde) {
						busy = false;
					} catch (Exception e) {
						busy = false;
					}
				}
			}
			else if ( intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if ( networkInfo.isConnected()){
					if ( !synced &&  lib.isAppRegistered() ) {
						Log.d(tag, "connectivity changed");
						busy = true;
						try {
                            lib.initiatePspSync(null);
							synced = true;
                        } catch (NoDefaultDeviceException ndde) {
							busy = false;
						} catch (Exception e) {
							busy = false;
						}
					}
					Log.i(tag, "connectivity changed 2");
				}
			}
		} catch (NotYetRegisteredException nyre) {
			Log.i(tag, "Lib not yet registered");
		} catch (Exception e) {
			LogDiagnose.logException(tag, "", e, false);
		}
	}
}
