/*
 * Checks and requests Android runtime permissions for the camera, location and microphone, and
 * opens this app's system settings page. Request methods only start the system dialog. The result
 * comes back to the calling Activity's or Fragment's onRequestPermissionsResult, under the request
 * code passed in.
 */
package com.fenvevo.merchant.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.fenvevo.android.logging.Log;

public class PermissionUtils {
    public static boolean hasCameraPermission(@NonNull Context context) {
        // Returns true only when the permission is granted now; a denial, or a permission not yet
        // asked for, both give false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(@NonNull Fragment fragment, int requestCode) {
        // The Fragment overload routes the result to the fragment's own callback rather than the
        // host activity's.
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    public static void requestCameraPermission(@NonNull final Activity activity, final int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    public static boolean hasLocationPermissions(final Context context) {
        // Both coarse and fine location must be granted for true; one alone gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermissions(final Activity activity, final int requestId) {
        // Only one permission is requested per call: coarse first, then fine only once coarse is
        // granted. A caller needing both must call again after the first result arrives.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestId);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestId);
        } else {
            // Calling this with both permissions already granted throws, so check
            // hasLocationPermissions first.
            throw new IllegalStateException("Permission already granted, should not have been requested");
        }
    }

    public static boolean hasMicrophonePermission(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestMicrophonePermission(final Activity activity, final int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
    }

    public static void startSettingsActivity(final Activity activity) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points at this app, so the settings screen opened is its own details
        // page, where a permission denied for good can be turned back on.
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));

        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // If no settings activity exists, the failure is only logged and the user sees
            // nothing.
            Log.e("Could not start Settings app.", e);
        }
    }
}
