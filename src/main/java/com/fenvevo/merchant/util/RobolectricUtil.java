package com.fenvevo.merchant.util;

import android.os.Build;

public class RobolectricUtil {
    private RobolectricUtil() {
    }

    /**
     * True when running inside a Robolectric unit test, which reports this fingerprint.
     */
    public static boolean isRoboUnitTest() {
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
