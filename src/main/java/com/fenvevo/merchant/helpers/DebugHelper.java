package com.fenvevo.merchant.helpers;

import android.app.Activity;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;

/**
 * Shows diagnostics on screen, only when verbose logging is on.
 */
public class DebugHelper {
    private DebugHelper() {
    }

    public static void showDebugMessage(Activity activity, String message) {
        Log.d(message);
        if (Log.isVerbose() && activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
