/*
 * Finds a paired Bluetooth device by its address, and creates, removes or confirms a bond with it.
 * From API 19 (KITKAT) the public BluetoothDevice methods are called; below that, the same methods
 * are looked up by name and called through reflection. createBond reports its outcome as a
 * CreateBondResult. removeBond and setPairingConfirmation swallow their failures, so callers get
 * no signal from them.
 */
package com.fenvevo.merchant.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.support.annotation.Nullable;

import com.fenvevo.android.logging.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class MiuraBluetoothDeviceUtils {

    @Nullable
    public static BluetoothDevice getBluetoothDeviceByAddress(final String address) {
        // A missing adapter throws, while a missing device only returns null, so callers must
        // handle both outcomes.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IllegalStateException("Default bluetooth adapter is null. This device doesn't have Bluetooth");
        }
        // Only already bonded devices are searched, so an unpaired reader at the right address
        // still gives null; the address match is exact and case-sensitive.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        for (BluetoothDevice bluetoothDevice : pairedDevices) {
            if (bluetoothDevice.getAddress().equals(address)) {
                return bluetoothDevice;
            }
        }
        return null;
    }

    public static CreateBondResult createBond(final BluetoothDevice bluetoothDevice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A true result only means the bonding process started; the outcome arrives later
            // through the system's bond broadcasts.
            return bluetoothDevice.createBond()
                    ? CreateBondResult.SUCCESSFUL
                    : CreateBondResult.ERROR;
        } else {
            // createBond is not public before API 19, so it is called via reflection
            try {
                final Method autoConnect = BluetoothDevice.class.getMethod("createBond");
                final Object result = autoConnect.invoke(bluetoothDevice);
                // INVOCATION_TARGET_ERROR separates the case where createBond itself threw from
                // lookup or access failures, and that case is also reported to the backend.
                return (Boolean) result ? CreateBondResult.SUCCESSFUL : CreateBondResult.ERROR;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#createBond#InvocationTargetException");
                e.printStackTrace();
                return CreateBondResult.INVOCATION_TARGET_ERROR;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            // IllegalAccessException and NoSuchMethodException fall through to here after printing
            // their stack traces.
            return CreateBondResult.ERROR;
        }
    }

    public static void removeBond(final BluetoothDevice btDevice) {
        try {
            new StringBuilder("Removing bond for device ").append(btDevice.getName());
            // Reflection is used at every API level here, and any exception is only logged, so the
            // caller cannot tell whether the bond was removed.
            Method m = BluetoothDevice.class.getMethod("removeBond");
            m.invoke(btDevice);
        } catch (Exception e) {
            Log.e(e.toString());
        }
    }

    public static void setPairingConfirmation(final BluetoothDevice bluetoothDevice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // A SecurityException is printed and swallowed, so pairing simply stays
                // unconfirmed.
                bluetoothDevice.setPairingConfirmation(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            // setPairingConfirmation is not public before API 19, so it is called via reflection
            try {
                Method m = BluetoothDevice.class.getMethod("setPairingConfirmation", new Class[]{boolean.class});
                m.invoke(bluetoothDevice, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The three outcomes of createBond: started, a generic failure, or an exception thrown inside
     * the reflectively invoked method.
     */
    public enum CreateBondResult {
        SUCCESSFUL,
        ERROR,
        INVOCATION_TARGET_ERROR
    }
}
