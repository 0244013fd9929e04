package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.readerlib.model.ConnectionMode;

import java.util.UUID;

import org.junit.Test;

/**
 * J13 over Bluetooth Smart: the setup the first card checkout opens scans, connects to the reader picked over GATT and
 * stores mode and address; the checkout then finds the reader.
 * J13 with J14: PIN+ setup over the cable, started by the first card checkout on a phone without Bluetooth LE: the
 * device stand-in answers on the Manchester link, the speed negotiation runs with the configuration the server serves
 * and stores its dividers, the success screen ends the setup, and the checkout then finds the reader.
 */
public class PinPlusSetupJobTest extends PinPlusSetupRig {

    @Test
    public void setsUpTheCableReaderAndTheCheckoutFindsIt() throws Exception {
        plugCable();
        openSetup();

        assertEquals(setup.getString(com.fenvevo.merchant.R.string.sumup_pp_setup_mode_to_cable),
                text(setup, com.fenvevo.merchant.R.id.tv_status));
        click(setup, setup.getString(com.fenvevo.merchant.R.string.pp_btn_connect_generic));
        await("the success screen", () -> texts(setup).contains(setup.getString(com.fenvevo.merchant.R.string.sumup_pp_setup_connected)));
        ManchesterPreferences negotiated = CoreState.Instance().getUserPreferences().getManchesterPreferences();
        assertEquals(10, negotiated.getRxDivider());
        assertEquals(8, negotiated.getTxDivider());
        PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        assertEquals(ConnectionMode.CABLE, preferences.getPinPlusGmxConnectionMode());
        assertTrue(preferences.getPinPlusUsesManchesterLib());
        finishSetupAndCheckout();
    }

    @Test
    public void setsUpTheBluetoothSmartReaderAndTheCheckoutFindsIt() throws Exception {
        BluetoothGattService gmx = new BluetoothGattService(UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = characteristic(gmx, "06D1E5E7-79AD-4A71-8FAA-373789F7D93C");
        BluetoothDevice reader = openBluetoothSmartSetup(gmx, gatt -> device.gatt(shadowOf(gatt).getGattCallback(), data));
        pickOverBluetoothSmart(reader, gmx.getUuid());
        PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        assertEquals(ConnectionMode.BLUETOOTH_SMART, preferences.getPinPlusGmxConnectionMode());
        assertEquals(reader.getAddress(), preferences.getPinPlusGmxBtSmartAddress());
        finishSetupAndCheckout();
    }
}
