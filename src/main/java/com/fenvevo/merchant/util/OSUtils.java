/*
 * Answers questions about the device and app installation, and performs small system actions. It
 * checks whether a contact picker, Bluetooth LE, Bluetooth or a given intent is available. It
 * tells a store install from a sideloaded one, logs free memory, opens the dialer with the support
 * number and switches the Adyen Bluetooth receiver on or off. initialize and startIntentDialAction
 * read from the CoreState singleton, which must be set up before they run.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.adyen.adyenpos.receiver.BluetoothState;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.util.List;

public class OSUtils {
    public static boolean isContactPickerAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        // The picker counts as unavailable on devices whose manufacturer is exactly "Sony" or
        // "HTC", even when an activity resolves; the comparison is case-sensitive.
        if (resolveInfo != null && !Build.MANUFACTURER.equals("Sony") && !Build.MANUFACTURER.equals("HTC")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBTLECapable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isStoreVersion(Context context) {
        boolean isStoreBuild = false;
        try {
            String packageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // Installs from a store record an installer package, while sideloaded or adb installs
            // usually give null, which counts as not a store build; any thrown error also gives
            // false.
            isStoreBuild = !TextUtils.isEmpty(packageName);
        } catch (Throwable e) {
            Log.e("Exception getting installer package name: ", e);
        }
        return isStoreBuild;
    }

    public static void initialize() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // The context comes from CoreState, so CoreState must hold one before this runs.
        ActivityManager activityManager = (ActivityManager) CoreState.Instance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // 1048576 is 1024 × 1024 bytes, so the value is in mebibytes; it is only logged, not kept.
        double availableMegs = mi.availMem / 1048576.0;

        Log.i("#### Available memory in mega bytes: " + availableMegs + " ####");
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //If BluetoothAdapter == null, device does not have Bluetooth
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return bluetoothAdapter.isEnabled();
        }
    }

    public static boolean isIntentTypeSupported(Context ctx, Intent intent) {
        PackageManager packageManager = ctx.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which is how
        // startActivity resolves an implicit intent, so true means the intent can actually be
        // launched.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static void startIntentDialAction(Activity activity) {
        UserModel userModel = CoreState.Instance().get(UserModel.class);
        String phoneNumber = userModel.getSupportPhoneNumber();
        // ACTION_DIAL opens the dialer with the number filled in and places no call; CoreState
        // must hold a UserModel, or the next call fails.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", phoneNumber)));
        activity.startActivity(intent);
    }

    /**
     * Enables or disables the Adyen {@link BluetoothState} receiver component.
     *
     * @param enabled state of activation of the bluetooth receiver.
     */
    public static void setAdyenBluetoothStateReceiver(Context context, boolean enabled) {
        int enableFlag = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName componentName = new ComponentName(context, BluetoothState.class);
        // DONT_KILL_APP keeps the process running while the component state changes; the setting
        // persists until it is changed again.
        context.getPackageManager().setComponentEnabledSetting(componentName, enableFlag, PackageManager.DONT_KILL_APP);
    }


}
