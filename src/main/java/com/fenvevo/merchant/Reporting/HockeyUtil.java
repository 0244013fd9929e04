/*
 * Holds two static hooks taking an activity or context; both bodies are empty, so calls do
 * nothing.
 */
package com.fenvevo.merchant.Reporting;

import android.app.Activity;
import android.content.Context;

public class HockeyUtil {

    public static void showHockeyAppUpdateNofiticationIfApplicable(final Activity activity) {
    }

    public static void enableCrashReporting(Context context) {
    }
}
