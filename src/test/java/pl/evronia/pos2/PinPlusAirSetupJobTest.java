package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;

import java.time.Duration;

import org.junit.Test;

/**
 * J13 for the Air over Bluetooth Smart, started by the first card checkout: a scan that finds no reader leads to the
 * support screen, whose retry scans again; the reader found is off; the app wakes it by its name, bonds with it (the
 * phone confirming the bond as it is asked), connects and stores the address; the checkout then finds it.
 * A class of its own: the scan's controller lives as long as the process, and this JVM's first Bluetooth adapter with it.
 */
public class PinPlusAirSetupJobTest extends PinPlusSetupRig {

    @Test
    public void findsWakesAndBondsTheAirReaderOnRetryAndTheCheckoutFindsIt() throws Exception {
        merchant.details.getJSONObject("settings").put("checkout_preference_id", 2);
        device.powerOff();
        BluetoothGattService air = new BluetoothGattService(BtSmartAirTransport.AIR_PIN_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = characteristic(air, "B8135FA1-A359-45AC-92A2-191F19669309");
        BluetoothGattCharacteristic state = characteristic(air, "6569DEA7-6895-4B3B-A7D4-5D1EF26B5BF0");
        BluetoothGattCharacteristic wake = characteristic(air, "0E1703E7-8771-41FB-81F1-1E2F39362429");
        BluetoothDevice reader = openBluetoothSmartSetup(air, gatt -> device.gatt(shadowOf(gatt).getGattCallback(), data, state, wake, READER_NAME));
        String failed = setup.getString(com.fenvevo.merchant.R.string.sumup_pp_setup_connection_failed,
                merchant.details.getJSONObject("data").getJSONObject("support_phone").getString("formatted"));
        // No reader answers the first scan, which ends after 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        await("the support screen after a scan that finds no reader", () -> texts(setup).contains(failed));
        click(setup, setup.getString(com.fenvevo.merchant.R.string.pp_btn_fw_retry));
        pickOverBluetoothSmart(reader, air.getUuid());
        PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        assertEquals(reader.getAddress(), preferences.getPinPlusAirBtSmartAddress());
        assertTrue(preferences.getPinPlusAirHasPinPad());
        assertTrue(device.isOn());
        finishSetupAndCheckout();
    }
}
