/*
 * Runs a terminal's whole device life cycle against the library. Bluetooth discovery is simulated
 * with three system broadcasts, and the scan listener's events are recorded as strings in a queue,
 * so their order can be checked. The test then registers, boards the terminal and checks that it
 * is the only, registered, default device. It reads the terminal's identity back through a
 * listener, removes the device and expects no default to remain.
 */
package com.adyen.library.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.adyen.library.AddDeviceListener;
import com.adyen.library.BtScanListener;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NoDefaultDeviceException;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/** T2: find the terminal, board it (it becomes the default), identify it, remove it. */
public class DeviceJobTest extends JobRig {

    @Test
    public void scansBoardsIdentifiesAndRemoves() throws Exception {
        // One queue holds both the discovery status lines and the found addresses, so the asserts
        // below also check their order.
        BlockingQueue<String> found = new LinkedBlockingQueue<>();
        lib.scanAvailableBtDevices(new BtScanListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                found.add(device.getAddress());
            }

            @Override
            public void onDiscoveryStart(int status, String message) {
                found.add("start " + status);
            }

            @Override
            public void onDiscoveryComplete(int status, String message) {
                found.add("complete " + status);
            }
        });
        // The device comes from the default adapter, so the rig's shadow serves its sockets.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The broadcasts are delivered on the main looper, so idling it runs the library's
        // receivers before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Discovery start and completion both report status 0.
        assertEquals("start 0", next(found));
        assertEquals(MAC, next(found));
        assertEquals("complete 0", next(found));

        register();
        // board returns "status: message"; splitting on the colon keeps only the status.
        assertEquals("OK", board().split(":")[0]);
        // Boarding passes the merchant account to the terminal.
        assertTrue(terminal.merchants.contains(MERCHANT));
        List<DeviceInfo> devices = lib.getDeviceList();
        assertEquals(1, devices.size());
        assertEquals(MAC, devices.get(0).getDeviceId());
        assertTrue(devices.get(0).isRegistered());
        assertEquals(MAC, lib.getDefaultDeviceInfo().getDeviceId());

        BlockingQueue<DeviceData> identity = new LinkedBlockingQueue<>();
        lib.getTerminalIdentity(new AddDeviceListener() {
            @Override
            public void onProgress(ProcessStatus processStatus, String message) {
            }

            @Override
            public void onAddDeviceComplete(CompletedStatus status, String message, DeviceData data) {
                // A failed lookup still enqueues an empty DeviceData, so next returns at once and
                // the terminal id check fails, instead of waiting out 60 s.
                identity.add(status == CompletedStatus.OK ? data : new DeviceData());
            }
        }, lib.getDefaultDeviceInfo(), false, false);
        DeviceData data = next(identity);
        assertEquals(terminal.terminalId, data.getTerminalId());
        assertEquals(terminal.version, data.getApiVersion());

        lib.removeDevice(devices.get(0));
        assertTrue(lib.getDeviceList().isEmpty());
        // Removing the only device must also clear the default, so reading it must throw
        // NoDefaultDeviceException; the AssertionError is not caught by that handler.
        try {
            lib.getDefaultDeviceInfo();
            throw new AssertionError("the removed terminal is still the default");
        } catch (NoDefaultDeviceException expected) {
        }
    }
}
