/*
 * Turns numeric Bluetooth GATT operation results, GATT connection states and bond states into
 * readable names for logging. The two GATT helpers fall back to "UNKNOWN_" plus the number for
 * values they do not list. The bond helper throws instead.
 */
package com.fenvevo.readerlib.pinplus.util;

import android.bluetooth.BluetoothDevice;

public class BluetoothUtils {

    /**
     * Matches only the listed codes, in order; any other value, e.g. 8, yields "UNKNOWN_8", so the
     * result is never null.
     */
    public static String getGattOperationStateString(int state) {
        if (state == 0) {
            return "GATT_SUCCESS";
        } else if (state == 2) {
            return "GATT_READ_NOT_PERMITTED";
        } else if (state == 3) {
            return "GATT_WRITE_NOT_PERMITTED";
        } else if (state == 5) {
            return "GATT_INSUFFICIENT_AUTHENTICATION";
        } else if (state == 6) {
            return "GATT_REQUEST_NOT_SUPPORTED";
        } else if (state == 15) {
            return "GATT_INSUFFICIENT_ENCRYPTION";
        } else if (state == 7) {
            return "GATT_INVALID_OFFSET";
        } else if (state == 13) {
            return "GATT_INVALID_ATTRIBUTE_LENGTH";
        } else if (state == 257) {
            return "GATT_FAILURE";
        } else {
            return "UNKNOWN_" + state;
        }
    }

    /**
     * Handles the four states 0 to 3; anything else, e.g. 4, becomes "UNKNOWN_4".
     */
    public static String getBluetoothGattStateString(int state) {
        if (state == 2) {
            return "STATE_CONNECTED";
        } else if (state == 0) {
            return "STATE_DISCONNECTED";
        } else if (state == 3) {
            return "STATE_DISCONNECTING";
        } else if (state == 1) {
            return "STATE_CONNECTING";
        } else {
            return "UNKNOWN_" + state;
        }
    }

    /**
     * Uses the BluetoothDevice bond constants directly, so the names follow the platform values.
     */
    public static String getBondStateString(int state) {
        String result = "";
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                result = "BOND_NONE";
                break;
            case BluetoothDevice.BOND_BONDING:
                result = "BOND_BONDING";
                break;
            case BluetoothDevice.BOND_BONDED:
                result = "BOND_BONDED";
                break;
            default:
                // Unlike the two GATT helpers, an unknown bond state is an error here, so callers
                // must pass only one of the three BluetoothDevice bond states.
                throw new IllegalArgumentException("Unkown state " + state);
        }
        return result;
    }
}
