package pl.evronia.pos2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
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
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.pinplus.comm.YouTransactorAndroidLib;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import standin.device.PinPlusDevice;

/**
 * Shared setup of the PIN+ setup job tests: the first card checkout opens the setup, which finds the device stand-in
 * over the cable or over Bluetooth Smart; after the setup the checkout has to find the reader.
 */
public abstract class PinPlusSetupRig extends AppRig {

    static final String READER_NAME = "PIN+ 123";

    protected final PinPlusDevice device = new PinPlusDevice(123456789L, 0x01021008, 90);
    final Instrumentation instrumentation = new Instrumentation();
    private Activity checkout;
    private Intent started;
    protected PinPlusSetupActivity setup;

    @After
    public void unplug() {
        NativeManchesterWrapper.sDevice = null;
        YouTransactorAndroidLib.sDevice = null;
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Opens the setup from the first card checkout on a phone with Bluetooth LE and a reader offering the service in
     * reach. The reader's side of each GATT connection is readerSide's.
     */
    BluetoothDevice openBluetoothSmartSetup(BluetoothGattService service, Function<BluetoothGatt, BluetoothGattCallback> readerSide) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice("00:07:80:12:34:56");
        shadowOf(reader).setName(READER_NAME);
        shadowOf(reader).setCreatedBond(true);
        shadowOf(reader).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).setGattCallback(readerSide.apply(gatt));
            // A radio connects later, not within connectGatt: the app holds its transport before the callbacks come.
            new Handler(Looper.getMainLooper()).post(gatt::connect);
        });
        // The scan screen's endless animation would otherwise move the clock past the scan's end while the looper idles.
        ShadowChoreographer.setPaused(true);
        openSetup();
        return reader;
    }

    /**
     * Lets the reader advertise the service to the setup's scan, picks it and waits for the success screen. A bond the
     * app asks for is made, as the phone would make it after the user's confirmation.
     */
    void pickOverBluetoothSmart(BluetoothDevice reader, UUID uuid) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The reader advertises its service: flags, the 128-bit service UUID (least significant byte first), its name.
        ByteBuffer advertisement = ByteBuffer.allocate(31).put(new byte[] { 2, 1, 6, 17, 7 }).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).put(new byte[] { 9, 9 })
                .put(READER_NAME.getBytes(StandardCharsets.US_ASCII));
        await("the scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(reader, ScanRecord.parseFromBytes(advertisement.array()), -50, 0));
        }
        String connect = setup.getString(com.fenvevo.merchant.R.string.pp_btn_connect);
        await("the reader to pick", () -> texts(setup).contains(connect));
        click(setup, connect);
        String connected = setup.getString(com.fenvevo.merchant.R.string.sumup_pp_setup_connected);
        boolean[] bonding = { false };
        await("the success screen", () -> {
            if (reader.getBondState() == BluetoothDevice.BOND_BONDED && !bonding[0]) {
                bonding[0] = true;
                for (int bond : new int[] { BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED }) {
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, reader).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond)
                            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, bond - 1));
                }
            }
            return texts(setup).contains(connected);
        });
    }

    /** Logs in with a token, sets the PIN+ on the cable as the merchant's reader, and opens the read card screen. */
    Activity openReadCard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.CABLE);
        CoreState.Instance().getUserPreferences().setPinPlusUsesManchesterLib(false);
        YouTransactorAndroidLib.sDevice = device.youTransactor();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
        Activity checkout = PinPlusPaymentJobTest.openCardPayment(this);
        await("the reader screen", () -> checkout.findViewById(com.fenvevo.merchant.R.id.reader_instruction) != null);
        return checkout;
    }

    /** The first card checkout, which opens the setup and stays behind it. */
    void openSetup() throws Exception {
        checkout = PinPlusPaymentJobTest.openCardPayment(this);
        await("the setup", () -> shadowOf(checkout).peekNextStartedActivity() != null);
        started = shadowOf(checkout).peekNextStartedActivity();
        setup = follow(checkout);
        instrumentation.callActivityOnPause(checkout);
        instrumentation.callActivityOnStop(checkout);
    }

    /** Ends the setup, hands its result back to the checkout and waits for the checkout to find the reader. */
    void finishSetupAndCheckout() throws Exception {
        click(setup, setup.getString(com.fenvevo.merchant.R.string.pp_btn_finish));
        await("the setup to finish", setup::isFinishing);

        shadowOf(checkout).receiveResult(started, Activity.RESULT_OK, null);
        instrumentation.callActivityOnRestart(checkout);
        instrumentation.callActivityOnStart(checkout);
        instrumentation.callActivityOnResume(checkout);
        await("the checkout asking the reader for the card", () -> Arrays.equals("Insert card".getBytes(StandardCharsets.US_ASCII), device.getDisplayText()));
    }

    /**
     * A phone without Bluetooth LE, the microphone allowed, the device stand-in on the Manchester cable and the speed
     * configuration on the server.
     */
    void plugCable() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NativeManchesterWrapper.sDevice = device.manchester();
        server.speedConfigurations.put("devices", new JSONObject()).put("configurations", new JSONObject().put("default",
                new JSONObject("{rx_start:20,tx_start:20,rx_target:10,tx_target:8,use_voice_rec:false,description:'cable'}")));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
    }
}
