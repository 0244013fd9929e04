package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.readerlib.model.ConnectionMode;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import standin.device.PinPlusDevice;

/**
 * J13 over Bluetooth Smart: the setup the first card checkout opens scans, connects to the reader picked over GATT and
 * stores mode and address; the checkout then finds the reader.
 * J13 with J14: PIN+ setup over the cable, started by the first card checkout on a phone without Bluetooth LE: the
 * device stand-in answers on the Manchester link, the speed negotiation runs with the configuration the server serves
 * and stores its dividers, the success screen ends the setup, and the checkout then finds the reader.
 */
public class PinPlusSetupJobTest extends AppRig {

    private final PinPlusDevice device = new PinPlusDevice(123456789L, 0x01021008, 90);
    private final Instrumentation instrumentation = new Instrumentation();
    private Activity checkout;
    private Intent started;

    @After
    public void unplug() {
        NativeManchesterWrapper.sDevice = null;
    }

    @Test
    public void setsUpTheCableReaderAndTheCheckoutFindsIt() throws Exception {
        plugCable(this, device);
        PinPlusSetupActivity setup = openSetup();

        assertEquals(setup.getString(com.fenvevo.merchant.R.string.sumup_pp_setup_mode_to_cable),
                text(setup, com.fenvevo.merchant.R.id.tv_status));
        PinPlusPaymentJobTest.click(setup, setup.getString(com.fenvevo.merchant.R.string.pp_btn_connect_generic));
        await("the success screen", () -> texts(setup).contains(setup.getString(com.fenvevo.merchant.R.string.sumup_pp_setup_connected)));
        ManchesterPreferences negotiated = CoreState.Instance().getUserPreferences().getManchesterPreferences();
        assertEquals(10, negotiated.getRxDivider());
        assertEquals(8, negotiated.getTxDivider());
        PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        assertEquals(ConnectionMode.CABLE, preferences.getPinPlusGmxConnectionMode());
        assertTrue(preferences.getPinPlusUsesManchesterLib());
        finishSetupAndCheckout(setup);
    }

    @Test
    public void setsUpTheBluetoothSmartReaderAndTheCheckoutFindsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice("00:07:80:12:34:56");
        shadowOf(reader).setName("PIN+ 123");
        UUID service = UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F0");
        BluetoothGattService gmx = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        gmx.addCharacteristic(data);
        shadowOf(reader).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(gmx);
            shadowOf(gatt).setGattCallback(device.gatt(shadowOf(gatt).getGattCallback(), data));
            // A radio connects later, not within connectGatt: the app holds its transport before the callbacks come.
            new Handler(Looper.getMainLooper()).post(gatt::connect);
        });
        // The scan screen's endless animation would otherwise move the clock past the scan's end while the looper idles.
        ShadowChoreographer.setPaused(true);
        PinPlusSetupActivity setup = openSetup();

        // The reader advertises its service: flags, the 128-bit service UUID (least significant byte first), its name.
        ByteBuffer advertisement = ByteBuffer.allocate(31).put(new byte[] { 2, 1, 6, 17, 7 }).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).put(new byte[] { 9, 9 })
                .put("PIN+ 123".getBytes(StandardCharsets.US_ASCII));
        await("the scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(reader, ScanRecord.parseFromBytes(advertisement.array()), -50, 0));
        }
        String connect = setup.getString(com.fenvevo.merchant.R.string.pp_btn_connect);
        await("the reader to pick", () -> texts(setup).contains(connect));
        PinPlusPaymentJobTest.click(setup, connect);
        await("the success screen", () -> texts(setup).contains(setup.getString(com.fenvevo.merchant.R.string.sumup_pp_setup_connected)));
        PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        assertEquals(ConnectionMode.BLUETOOTH_SMART, preferences.getPinPlusGmxConnectionMode());
        assertEquals(reader.getAddress(), preferences.getPinPlusGmxBtSmartAddress());
        finishSetupAndCheckout(setup);
    }

    /** The first card checkout, which opens the setup and stays behind it. */
    private PinPlusSetupActivity openSetup() throws Exception {
        checkout = PinPlusPaymentJobTest.openCardPayment(this);
        await("the setup", () -> shadowOf(checkout).peekNextStartedActivity() != null);
        started = shadowOf(checkout).peekNextStartedActivity();
        PinPlusSetupActivity setup = follow(checkout);
        instrumentation.callActivityOnPause(checkout);
        instrumentation.callActivityOnStop(checkout);
        return setup;
    }

    /** Ends the setup, hands its result back to the checkout and waits for the checkout to find the reader. */
    private void finishSetupAndCheckout(PinPlusSetupActivity setup) throws Exception {
        PinPlusPaymentJobTest.click(setup, setup.getString(com.fenvevo.merchant.R.string.pp_btn_finish));
        await("the setup to finish", setup::isFinishing);

        shadowOf(checkout).receiveResult(started, Activity.RESULT_OK, null);
        instrumentation.callActivityOnRestart(checkout);
        instrumentation.callActivityOnStart(checkout);
        instrumentation.callActivityOnResume(checkout);
        await("the checkout asking the reader for the card", () -> "Insert card".equals(new String(device.getDisplayText(), StandardCharsets.US_ASCII)));
    }

    /**
     * A phone without Bluetooth LE, the microphone allowed, the device stand-in on the Manchester cable and the speed
     * configuration on the server.
     */
    static void plugCable(AppRig rig, PinPlusDevice device) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NativeManchesterWrapper.sDevice = device.manchester();
        rig.server.speedConfigurations.put("devices", new JSONObject()).put("configurations", new JSONObject().put("default",
                new JSONObject("{rx_start:20,tx_start:20,rx_target:10,tx_target:8,use_voice_rec:false,description:'cable'}")));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
    }
}
