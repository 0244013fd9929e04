/*
 * Shared base for the terminal tests. Before each test it resets the library hooks and pauses
 * frames, clears the terminal, name and bond tables, and enables the Bluetooth adapter. It also
 * starts a provider account built from the merchant's terminal credentials, points the app at it,
 * and adds a terminal checkout preference and reader to the merchant data. The Pairing shadow
 * answers BluetoothDevice calls from those tables. Tests call terminal to put one in range and
 * found to deliver it to a running discovery. Teardown closes the connection, drains pending work,
 * stops the provider and restores the crash handler.
 */
package pl.evronia.pos2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.adyen.library.real.BtConnection;
import com.adyen.library.real.JobRig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

import standin.provider.Provider;
import standin.terminal.Terminal;

/**
 * Shared setup of the Miura jobs: the merchant's checkout preference is the Miura terminal, its terminal credentials
 * (from the login answer) are an account of the provider stand-in, and terminal stand-ins are in Bluetooth range
 * under their names; bonding runs as the system runs it (bond-state broadcasts), and each RFCOMM socket of a
 * terminal is served by its stand-in.
 */
@Config(shadows = MiuraRig.Pairing.class)
public abstract class MiuraRig extends AppRig {

    /**
     * Tables keyed by Bluetooth address and cleared before each test; they are static because the
     * shadow methods read them without access to the test instance.
     */
    static final Map<String, Terminal> terminals = new ConcurrentHashMap<>();
    static final Map<String, String> names = new ConcurrentHashMap<>();
    static final Set<String> bonded = ConcurrentHashMap.newKeySet();

    protected Provider provider;
    private Thread.UncaughtExceptionHandler crashHandler;

    /** A terminal in range: named as the app looks for it, bonded through broadcasts, linked to its stand-in. */
    @Implements(BluetoothDevice.class)
    public static class Pairing extends JobRig.TerminalLink {
        @RealObject
        BluetoothDevice device;

        @Implementation
        protected String getName() {
            // An address never passed to terminal gives a null name.
            return names.get(device.getAddress());
        }

        @Implementation
        protected int getBondState() {
            return bonded.contains(device.getAddress()) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        }

        @Implementation
        protected boolean createBond() {
            // Posting to the main looper lets createBond return true first; the two transitions,
            // none to bonding and then bonding to bonded, arrive afterwards in that order.
            new Handler(Looper.getMainLooper()).post(() -> {
                bond(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
                bond(device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            });
            return true;
        }

        @Implementation
        protected boolean removeBond() {
            // Unbonding, unlike bonding, updates the state and broadcasts at once.
            bond(device, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
            return true;
        }

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
            // Each socket created for a device starts that device's terminal on the socket's
            // streams, so the address must have been registered with terminal first.
            terminals.get(device.getAddress()).start(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder());
            return s;
        }
    }

    /**
     * Updates the bonded set and rebuilds the adapter's bonded devices from every bonded address
     * before broadcasting, so a receiver that queries the adapter already sees the new state.
     */
    static void bond(BluetoothDevice device, int state, int previous) {
        if (state == BluetoothDevice.BOND_BONDED) {
            bonded.add(device.getAddress());
        } else {
            bonded.remove(device.getAddress());
        }
        Set<BluetoothDevice> devices = new HashSet<>();
        for (String address : bonded) {
            devices.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    @Before
    public void rigMiura() throws Exception {
        // Restored in teardown, so one test's library handler does not stay installed for the
        // next.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler(); // the library installs its own at registration
        JobRig.reset();
        ShadowChoreographer.setPaused(true); // frames only as the clock goes: the scan's endless ring animation
        terminals.clear();
        names.clear();
        bonded.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
        JSONObject credentials = merchant.details.getJSONObject("user").getJSONObject("credentials_adyen");
        provider = new Provider().account(credentials.getString("user") + "@Company.MerchantAccount."
                + credentials.getString("merchant_code"), credentials.getString("password")).start();
        System.setProperty("pos.provider.url", provider.url());
        // Adding preference 4, selecting it and switching reader payment on makes both checkout
        // and settings go to the terminal.
        merchant.details.getJSONArray("checkout_preferences").put(new JSONObject("{id:4,title:'Miura',keywords:['miura-adyen']}"));
        merchant.details.getJSONObject("settings").put("checkout_preference_id", 4).put("reader_payment", "on");
        // The reader entry's card scheme matches card numbers beginning with 4, and its icon is
        // served by the local server.
        server.readers.put(new JSONObject("{description:'miura_adyen',api:'txgw_adyen_payment',"
                + "card_schemes:[{regex:'^4',disclaimer_icon:{mdpi:'" + server.url() + "img/visa?1'}}]}"));
    }

    @After
    public void unrigMiura() throws Exception {
        // The open terminal connection is closed first, then pending library work is drained and
        // the looper run, before the provider it talks to is stopped.
        if (BtConnection.getHandler() != null) {
            BtConnection.getHandler().close();
        }
        JobRig.drain();
        idle();
        provider.stop();
        System.clearProperty("pos.provider.url");
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        JobRig.reset();
    }

    /** A terminal stand-in in range, of the model the serial number names (010-: M10, 006-: M06). */
    protected static Terminal terminal(String address, String serial) {
        Terminal t = new Terminal();
        t.serial = serial;
        // For serial 010-000-001 the terminal id is MIURA-010000001, and the Bluetooth name is the
        // fixed prefix followed by the serial unchanged.
        t.terminalId = "MIURA-" + serial.replace("-", "");
        // Step time of 20 milliseconds for the terminal's steps.
        t.stepMillis = 20;
        terminals.put(address, t);
        names.put(address, "adyen " + serial);
        return t;
    }

    /** The discovery, once started, finds the terminal. */
    protected static void found(String address) throws InterruptedException {
        // Waits for the discovery to start, so the found broadcast arrives while the app is
        // listening for it.
        await("the discovery", BluetoothAdapter.getDefaultAdapter()::isDiscovering);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(
                BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
        idle();
    }
}
