/*
 * Keeps the payment terminals known to this phone in the knowndevices table, one row per device
 * id. addKnownDevice settles a display name, flags the device registered and writes it with
 * replace semantics. getDevices reads every row back into DeviceInfo objects, oldest created
 * first. deleteDevice removes one row by id. The single instance comes from getInstance, and each
 * call fetches its own DbAdapter for reading or writing.
 */
package com.adyen.adyenpos.DAO;

import static com.adyen.adyenpos.DAO.util.ColumnNames.*;
import static com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum.*;
import static com.adyen.adyenpos.DAO.util.TableNames.*;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.adyen.library.DeviceInfo;
import com.adyen.library.real.BtConnection;
import com.adyen.library.util.LogDiagnose;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton data access for the terminals boarded on this phone, keyed by device id (the
 * Bluetooth address for connection type 2).
 */
public class KnownDevicesDAO {
    /**
     * Prefix for the error log entries of failed stores and reads.
     */
    private static final String logTag = "adyen-lib-" + KnownDevicesDAO.class.getSimpleName();
    /**
     * Created lazily by getInstance.
     */
    private static KnownDevicesDAO instance = null;

    protected KnownDevicesDAO() {
    }

    /**
     * Synchronized on the class, so concurrent first calls cannot create two instances.
     */
    public synchronized static KnownDevicesDAO getInstance() {
        if (KnownDevicesDAO.instance == null)
            KnownDevicesDAO.instance = new KnownDevicesDAO();

        return KnownDevicesDAO.instance;
    }

    /**
     * Stores the device, replacing an earlier row of the same id. A device without a name gets
     * its Bluetooth name, else its id. The device is flagged registered here, as its callers flag
     * it known only after storing it, so it is stored with status 1.
     */
    public void addKnownDevice(DeviceInfo deviceInfo, String terminalId) {
        String name = deviceInfo.getFriendlyName();
        // The Bluetooth lookup runs only when no name was given and the connection type is 2.
        // getRemoteDevice may return null, and the name then stays null.
        if (Text.isEmpty(name) && deviceInfo.getConnectionType() == 2) {
            BluetoothDevice bluetoothDevice = BtConnection.getRemoteDevice(deviceInfo.getDeviceId());
            name = bluetoothDevice != null ? bluetoothDevice.getName() : null;
        }
        // Final fallback: for example, a type 1 device with an empty name is stored and shown
        // under its device id.
        if (Text.isEmpty(name)) {
            name = deviceInfo.getDeviceId();
        }
        // The resolved name is written back into the caller's object, so the caller holds the same
        // name that was stored.
        deviceInfo.setFriendlyName(name);
        deviceInfo.setRegistered(true);
        ContentValues values = new ContentValues();
        values.put(KEY_DEVICE_ID.getColumnName(), deviceInfo.getDeviceId());
        values.put(KEY_FRIENDLY_NAME.getColumnName(), name);
        values.put(KEY_CONNECTION_TYPE.getColumnName(), deviceInfo.getConnectionType());
        // isRegistered is read after the flag was set above.
        values.put(KEY_REGISTERED.getColumnName(), deviceInfo.isRegistered() ? 1 : 0);
        values.put(KEY_DEVICE_TYPE.getColumnName(), deviceInfo.getType());
        values.put(KEY_TERMINAL_ID.getColumnName(), terminalId);
        values.put(KEY_DEVICE_API_VERSION.getColumnName(), deviceInfo.getApiVersion());
        values.put(KEY_DEVICE_STATUS.getColumnName(), deviceInfo.isRegistered() ? 1 : deviceInfo.getDeviceStatus());
        values.put(KEY_DEVICE_OS_VERSION.getColumnName(), deviceInfo.getOsVersion());
        // Only SQLException is caught and logged; the method returns normally either way, so the
        // caller cannot tell whether the row was written.
        try {
            // device_id is PRIMARY KEY ON CONFLICT REPLACE, so re-adding a device deletes its old
            // row and inserts a new one whose created is the current time.
            DbAdapter.getInstance(WRITE.getValue()).replaceRow(KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName(), null, values);
        } catch (SQLException e) {
            LogDiagnose.logError(logTag, "store device failed: ", e, false);
        }
    }

    /**
     * Returns an empty list when there are no rows or the read fails.
     */
    public List<DeviceInfo> getDevices() {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        Cursor cursor = null;
        try {
            cursor = DbAdapter.getInstance(READ.getValue()).query(KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName(), null,
                    null, null, null, null, KEY_CREATED.getColumnName());
            if (cursor.moveToFirst()) {
                do {
                    DeviceInfo device = new DeviceInfo();
                    device.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DEVICE_ID.getColumnName())));
                    device.setFriendlyName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_FRIENDLY_NAME.getColumnName())));
                    device.setConnectionType(cursor.getShort(cursor.getColumnIndexOrThrow(KEY_CONNECTION_TYPE.getColumnName())));
                    // Only a stored 1 counts as registered; 0 or any other value reads as not
                    // registered.
                    device.setRegistered(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_REGISTERED.getColumnName())) == 1);
                    device.setType(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DEVICE_TYPE.getColumnName())));
                    device.setTerminalId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TERMINAL_ID.getColumnName())));
                    device.setApiVersion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DEVICE_API_VERSION.getColumnName())));
                    device.setDeviceStatus(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DEVICE_STATUS.getColumnName())));
                    device.setOsVersion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DEVICE_OS_VERSION.getColumnName())));
                    devices.add(device);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            // A failure in the middle of iteration keeps the devices already read.
            LogDiagnose.logError(logTag, "read devices failed: ", e, false);
        } finally {
            DbAdapter.getInstance(WRITE.getValue()).closeCursor(cursor);
        }
        return devices;
    }

    /**
     * No exception is caught here, so a database error reaches the caller, unlike in the add and
     * read methods. An unknown id deletes nothing.
     */
    public void deleteDevice(String deviceId) {
        DbAdapter.getInstance(WRITE.getValue()).delete(KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName(),
                KEY_DEVICE_ID.getColumnName() + " = ?", new String[] { deviceId });
    }
}
