package com.fenvevo.merchant.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * While scanning, every enabled provider is asked for updates, and isBetterLocation decides
 * whether each fix replaces the cached best one.
 */
public class LocationManagerImpl implements LocationListener, LocationManager {

    /**
     * Serves both as the update interval and as the window in isBetterLocation that decides
     * whether a fix is significantly newer or older.
     */
    static final long LOCATION_SCAN_INTERVAL = 120000L; // 2 mins
    private static final int MSG_ID_STOP = 0;
    /**
     * A startLocationScanning call within these 3 s cancels the pending stop and keeps the running
     * updates, instead of stopping and re-requesting them.
     */
    private static final long END_SCANNING_GRACE_PERIOD = 3000L;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ID_STOP) {
                stopLocationUpdates();
            }
        }
    };
    private final android.location.LocationManager mLocationManager;

    @Nullable
    private Location mLatestLocation;
    private final AtomicBoolean mLocationScanningEnabled;
    /**
     * Counts callbacks since the last requestLocationUpdates, not distinct providers.
     */
    private int mLocationUpdateCount;

    public LocationManagerImpl(final android.location.LocationManager locationManager) {
        mLocationManager = locationManager;
        mLocationScanningEnabled = new AtomicBoolean();

        // make sure we have the latest location on startup
        fetchBestLastKnownLocation();
        String.format("Starting up with initial location: %s", mLatestLocation);
    }

    @Override
    public boolean areLocationServicesEnabled() {
        return !getEnabledProviders().isEmpty();
    }

    @Override
    public boolean hasRecentLocation() {
        fetchBestLastKnownLocation();
        return mLatestLocation != null;
    }

    @Nullable
    @Override
    public Location getLatestLocation() {
        return fetchBestLastKnownLocation();
    }

    @Override
    public void onLocationChanged(@Nullable final Location location) {
        String.format("Location changed! %s", location);
        if(isBetterLocation(location, mLatestLocation)) {
            mLatestLocation= location;
        }

        // we received an update for all available providers, we can stop updates now.
        // note that the passive provider is excluded from both the enabled and the full list
        mLocationUpdateCount++;
        // With two enabled providers, updates stop on the third callback. The list is re-read on
        // each callback, so a provider enabled or disabled meanwhile moves the threshold.
        if(mLocationUpdateCount > getEnabledProviders().size()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onStatusChanged(final String s, final int i, final Bundle bundle) {
        // left empty
    }

    @Override
    public void onProviderEnabled(final String s) {
        // left empty
    }

    @Override
    public void onProviderDisabled(final String s) {
        // left empty
    }

    @Override
    public void startLocationScanning() {
        mHandler.removeMessages(MSG_ID_STOP);
        // Only the call that flips the flag from false to true requests updates. Repeated starts
        // only cancel a pending stop.
        if(!mLocationScanningEnabled.getAndSet(true)) {
            requestLocationUpdates();
        }
    }

    @Override
    public void requestLocationUpdates() {
        if(!mLocationScanningEnabled.get()) {
            throw new IllegalStateException("Location scanning was not started");
        }
        // Resetting here makes the stop threshold in onLocationChanged count from this request.
        mLocationUpdateCount = 0;
        for(final String provider: getEnabledProviders()) {
            String.format("> provider: %s", provider);
            // A minimum distance of 0 means updates are limited only by the time interval.
            mLocationManager.requestLocationUpdates(provider, LOCATION_SCAN_INTERVAL, 0.0f, this);
        }
    }

    @Override
    public void endLocationScanning() {
        mHandler.sendEmptyMessageDelayed(MSG_ID_STOP, END_SCANNING_GRACE_PERIOD);
    }

    private void stopLocationUpdates() {
        // Removes this listener from every provider in one call. The flag is cleared afterwards,
        // so a later start requests updates again.
        mLocationManager.removeUpdates(this);
        mLocationScanningEnabled.set(false);
    }

    @Nullable
    private Location fetchBestLastKnownLocation() {
        // Disabled providers are included, since their last known fix may still beat the cached
        // one.
        for(final String provider: getAllProviders()) {
            // All providers are considered and we select the best location.

            // There may be a time difference between your location and the available location
            // but the accuracy of the location should be better than the accuracy of the currently used location.
            // For example, the Network Provider provides poor accuracy but can be used when the GPS Provider
            // is disabled: in addition to scanning routinely for a new location fix,
            // you should continue to compare requests to getLastKnownLocation(String)
            // to see if one of the other providers has fallen back to a more accurate position fix.
            final Location location = mLocationManager.getLastKnownLocation(provider);
            if(location != null && isBetterLocation(location, mLatestLocation)) {
                mLatestLocation = location;
            }
        }
        // Null only when no provider has ever had a fix and none was cached.
        return mLatestLocation;
    }

    private List<String> getEnabledProviders() {
        return getProviders(true);
    }

    private List<String> getAllProviders() {
        return getProviders(false);
    }

    @NonNull
    private List<String> getProviders(final boolean enabledOnly) {
        // LocationManager.getProviders() may return null
        final List<String> availableProviders = mLocationManager.getProviders(enabledOnly);
        if(availableProviders == null) {
            return Collections.emptyList();
        } else if(availableProviders.size() == 1 && availableProviders.get(0).equals(android.location.LocationManager.PASSIVE_PROVIDER)) {
            // a list holding only the passive provider means no other providers are available
            return Collections.emptyList();
        } else {
            return availableProviders;
        }
    }

    /**
     * With no current best, any fix wins. Example: a new fix 30 s newer, 50 m accuracy against 20
     * m, gives accuracyDelta 30. It is accepted from the same provider, since it is newer and
     * within 200, and rejected from a different one.
     */
    private static boolean isBetterLocation(final Location location, final Location currentBestLocation) {
        if(currentBestLocation != null) {
            // Check whether the new location fix is newer or older

            final long timeDelta = location.getTime() - currentBestLocation.getTime();
            final boolean isSignificantlyNewer = timeDelta > LOCATION_SCAN_INTERVAL;
            final boolean isSignificantlyOlder = timeDelta < -LOCATION_SCAN_INTERVAL;
            final boolean isNewer = timeDelta > 0;

            if(isSignificantlyNewer) {
                // If it's been more than 2 minutes since the current location, use the new location
                // because the user has likely moved.
                return true;

            } else if (isSignificantlyOlder) {
                // If the new location is more than 2 minutes older, it must be worse
                return false;

            } else {
                // Check whether the new location fix is more or less accurate
                final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                final boolean isMoreAccurate = accuracyDelta < 0;
                final boolean isLessAccurate = accuracyDelta > 0;
                final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                final boolean isFromSameProvider = currentBestLocation.getProvider().equals(location.getProvider());

                // && binds tighter than ||, so this is three alternatives, any of which accepts
                // the fix.
                return isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }

        return true;
    }
}
