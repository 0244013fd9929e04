package com.fenvevo.merchant.location;

import android.location.Location;

/**
 * The device location as the payment requests need it.
 */
public interface LocationManager {

    boolean areLocationServicesEnabled();

    boolean hasRecentLocation();

    Location getLatestLocation();

    void startLocationScanning();

    void requestLocationUpdates();

    void endLocationScanning();
}
