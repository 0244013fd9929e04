/*
 * Bluetooth bonding helpers that call the public BluetoothDevice methods on API 19 and above and
 * fall back to reflection on older releases. createBond reports success as a boolean, while
 * removeBond and setPairingConfirmation report nothing to the caller. Reflection failures are
 * printed or logged and otherwise swallowed.
 */
package com.fenvevo.readerlib.pinplus.util;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.fenvevo.android.logging.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothDeviceUtils {

    public static boolean createBond(BluetoothDevice device) {
        boolean success = false;
        // From API 19 createBond is a public method, so it is called directly.
        if (Build.VERSION.SDK_INT >= 19) {
            success = device.createBond();
        } else {
            try {
                // Before API 19 the method is looked up by name; if the lookup or call fails, the
                // stack trace is printed and the method returns false.
                Method m = BluetoothDevice.class.getMethod("createBond");
                success = (Boolean) m.invoke(device);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    public static void removeBond(BluetoothDevice device) {
        try {
            // removeBond is always called through reflection on every API level, and any exception
            // is only logged.
            BluetoothDevice.class.getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Log.e(e.toString());
        }
    }

    public static void setPairingConfirmation(BluetoothDevice device) {
        // Confirmation is always passed as true, so this method can only accept a pairing, never
        // reject it.
        if (Build.VERSION.SDK_INT >= 19) {
            device.setPairingConfirmation(true);
        } else {
            try {
                Method m = BluetoothDevice.class.getMethod("setPairingConfirmation", boolean.class);
                m.invoke(device, true);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }


}
