/*
 * Static helpers that fetch the LocationManager registered in CoreState and check it before use,
 * logging an error and failing fast when every location provider is disabled.
 */
package com.fenvevo.merchant.location;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;

public class LocationUtils {

    public static boolean isLocationAvailable() {
        final LocationManager locationManager = CoreState.Instance().get(LocationManager.class);
        if(!locationManager.areLocationServicesEnabled()) {
            Log.e("Could not get location, all location services are disabled");
            return false;
        } else if(!locationManager.hasRecentLocation()) {
            Log.e("No recent location available from enabled providers");
            return false;
        }
        return true;
    }

    public static boolean isLocationEnabled() {
        return CoreState.Instance().get(LocationManager.class).areLocationServicesEnabled();
    }

    public static void requestLocationUpdates() {
        final LocationManager locationManager = CoreState.Instance().get(LocationManager.class);
        if(!locationManager.areLocationServicesEnabled()) {
            Log.e("Could not get location, all location services are disabled");
            return;
        }

        // LocationManagerImpl's version throws IllegalStateException unless startLocationScanning
        // ran first.
        locationManager.requestLocationUpdates();
    }
}
