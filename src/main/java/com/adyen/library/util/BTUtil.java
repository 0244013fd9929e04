/*
 * Static Bluetooth helpers for one BluetoothDevice: start an SDP service discovery, remove its
 * pairing, and read its cached service UUIDs as upper-case strings. On API 15 and above, the UUID
 * calls use the public BluetoothDevice methods; below that they go through reflection. fetchUuids
 * and removeBond log and swallow every exception, while getUuids passes reflection failures on to
 * the caller.
 */
package com.adyen.library.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BTUtil {

    private static final String logTag = "adyen-lib-" + BTUtil.class.getSimpleName();

    /**
     * Trigger SDP services discovery for the remote device
     *
     * @param btDevice - bond device
     */
    @TargetApi(15)
    public static void fetchUuids(BluetoothDevice btDevice) {
        try {

            if (btDevice != null) {

                // ICE_CREAM_SANDWICH_MR1 is API 15, which matches @TargetApi(15).
                // fetchUuidsWithSdp returns at once, and the platform reports the discovered UUIDs
                // later by broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    btDevice.fetchUuidsWithSdp();
                } else {
                    Method fetchUuidsWithSdp = btDevice.getClass().getMethod("fetchUuidsWithSdp");
                    fetchUuidsWithSdp.invoke(btDevice);
                }
            }
        } catch (Exception e) {
            // A null device is skipped silently. Other failures are only logged through
            // LogDiagnose.
            LogDiagnose.logException(logTag, "", e, true);
        }
    }

    /**
     * Try remove prior pairing with the device
     *
     * @param btDevice - bond device
     */
    public static void removeBond(BluetoothDevice btDevice) {

        if (btDevice != null) {
            try {
                // removeBond is reached only through reflection on every API level, and a failure
                // is only written to the Android log.
                Method removeBond = btDevice.getClass().getMethod("removeBond", new Class[]{});
                removeBond.invoke(btDevice, (Object[]) null);
            } catch (Exception e) {
                Log.e(logTag, "", e);
            }
        }
    }

    /**
     * Recover list of services from btdevice
     *
     * @param btDevice - bond device
     * @return the service UUIDs in upper case
     */
    @TargetApi(15)
    public static List<String> getUuids(BluetoothDevice btDevice) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Unlike the other two helpers, this method has no null check, so a null device throws.
        List<String> sdpRecords = new ArrayList<>();

        ParcelUuid[] uuids;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            uuids = btDevice.getUuids();
        } else {
            Method getUuids = btDevice.getClass().getMethod("getUuids");
            uuids = (ParcelUuid[]) getUuids.invoke(btDevice);
        }

        // A null or empty array gives an empty list. Null entries and null UUIDs are skipped, and
        // each remaining UUID is upper-cased in the default locale, so hex letters a–f become A–F.
        if ((uuids != null) && (uuids.length > 0)) {
            for (int i = 0; i < uuids.length; i++) {
                if (uuids[i] != null) {
                    if (uuids[i].getUuid() != null) {
                        sdpRecords.add(uuids[i].getUuid().toString().toUpperCase(Locale.getDefault()));
                    }
                }
            }
        }
        return sdpRecords;
    }
}
