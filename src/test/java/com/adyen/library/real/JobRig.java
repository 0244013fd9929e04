package com.adyen.library.real;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelUuid;

import com.adyen.adyenpos.DAO.DbAdapter;
import com.adyen.adyenpos.DAO.DbHelper;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceInfo;
import com.adyen.library.PspSyncListener;
import com.adyen.library.RegistrationCompleteListener;
import com.adyen.library.TransactionListener;
import com.adyen.library.TransactionRequest;
import com.adyen.library.util.TenderOptions;
import com.adyen.services.posregister.TenderStates;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.provider.Provider;
import standin.terminal.Terminal;

/**
 * Shared setup of the library job tests: a freshly registered library whose provider URLs point at the provider
 * stand-in, and a paired terminal whose every RFCOMM socket is served by the terminal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobRig.TerminalLink.class)
public abstract class JobRig {

    static final String MERCHANT = "ShopPOS", USER = "ws_pos", PASSWORD = "secret", MAC = "00:11:22:AA:BB:CC";
    static volatile Terminal terminal;
    /** While set, connecting to the terminal fails as with a terminal out of range. */
    static volatile boolean outOfRange;

    Provider provider;
    AdyenLibraryInterface lib;
    Context context;
    private Thread.UncaughtExceptionHandler crashHandler;

    /** The paired terminal: its sockets are linked to the terminal stand-in. */
    @Implements(BluetoothDevice.class)
    public static class TerminalLink extends ShadowBluetoothDevice {
        @Implementation
        protected ParcelUuid[] getUuids() {
            return new ParcelUuid[] {ParcelUuid.fromString("00000000-AD1E-C007-AD1E-C007AD1EC007")};
        }

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
            if (outOfRange) {
                shadowOf(s).setConnectException(new IOException("read failed, socket might closed or timeout"));
                s.close();
            } else {
                terminal.start(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder());
            }
            return s;
        }
    }

    @Before
    public void rig() throws Exception {
        reset();
        provider = new Provider().account(USER + "@Company.MerchantAccount." + MERCHANT, PASSWORD).start();
        System.setProperty("pos.provider.url", provider.url());
        terminal = new Terminal();
        outOfRange = false;
        terminal.stepMillis = 20;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        LibraryReal.registerLib(RuntimeEnvironment.getApplication(), "jobs");
        lib = LibraryReal.getLib();
        context = lib.getContext();
    }

    @After
    public void unrig() throws Exception {
        BtConnection.getHandler().close();
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        provider.stop();
        System.clearProperty("pos.provider.url");
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        reset();
    }

    /** Lets the library's background tasks (stored logs and the like) end before its database goes. */
    public static void drain() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
    }

    /** The library, its database and its link are process-wide: each test starts from none. */
    public static void reset() throws Exception {
        set(DbHelper.class, "instance", null);
        set(DbAdapter.class, "dbHelper", null);
        set(DbAdapter.class, "instance", null);
        set(LibraryReal.class, "lib", null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        if (value == null && f.get(null) instanceof DbHelper) {
            ((DbHelper) f.get(null)).close();
        }
        f.set(null, value);
    }

    /** The first non-null answer of the probe, asked while the main looper runs what is posted to it, within 60 s. */
    static <T> T await(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        T r = null;
        while (r == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            r = probe.call();
            if (r == null) {
                Thread.sleep(10);
            }
        }
        assertNotNull("no result within 60 s", r);
        return r;
    }

    /** The next result a listener put. */
    static <T> T next(BlockingQueue<T> results) throws Exception {
        return await(results::poll);
    }

    /** Registers the app at the provider stand-in (T1). */
    void register() throws Exception {
        BlockingQueue<RegistrationCompleteListener.CompletedStatus> done = new LinkedBlockingQueue<>();
        lib.registerApp(MERCHANT, USER, PASSWORD, (status, info, message) -> done.add(status));
        next(done);
    }

    static DeviceInfo terminalInfo() {
        DeviceInfo d = new DeviceInfo();
        d.setDeviceId(MAC);
        d.setFriendlyName("adyen SIM 100-000-001");
        d.setConnectionType((short) 2);
        return d;
    }

    /** Boards the terminal stand-in (T2); returns the final status and message. */
    String board() throws Exception {
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        lib.addDevice(new AddDeviceListener() {
            @Override
            public void onProgress(ProcessStatus processStatus, String message) {
            }

            @Override
            public void onAddDeviceComplete(CompletedStatus status, String message, com.adyen.library.DeviceData data) {
                done.add(status + ": " + message);
            }
        }, terminalInfo());
        return next(done);
    }

    /** What a transaction listener heard: the states on the way and the final result. */
    static class Outcome implements TransactionListener {
        final List<TenderStates> states = new CopyOnWriteArrayList<>();
        final BlockingQueue<Outcome> done = new LinkedBlockingQueue<>();
        CompletedStatus status;
        Integer code;
        Map<String, String> data;

        @Override
        public void onStateChanged(TenderStates state, String message, Map<String, String> additionalProperties) {
            states.add(state);
        }

        @Override
        public void onTransactionComplete(CompletedStatus status, String message, Integer code, Map<String, String> data) {
            this.status = status;
            this.code = code;
            this.data = data;
            done.add(this);
        }

        @Override
        public void onProgress(ProcessStatus processStatus, String message) {
        }
    }

    static TransactionRequest request(long value, TenderOptions... options) {
        TransactionRequest r = new TransactionRequest();
        r.setAmountValue(value);
        r.setAmountCurrency("EUR");
        r.setMerchantReference("order-" + value);
        r.setTenderOptions(Arrays.asList(options));
        return r;
    }

    /** Starts a card transaction on the default terminal; the returned outcome fills as it runs. */
    Outcome start(TransactionRequest request) throws Exception {
        Outcome o = new Outcome();
        lib.initiateTransaction(request, o);
        return o;
    }

    /** Runs a PSP sync and returns its final status. */
    PspSyncListener.CompletedStatus pspSync() throws Exception {
        BlockingQueue<PspSyncListener.CompletedStatus> done = new LinkedBlockingQueue<>();
        lib.initiatePspSync(new PspSyncListener() {
            @Override
            public void onProgress(ProcessStatus processStatus, String message) {
            }

            @Override
            public void onPspSyncComplete(CompletedStatus status, String message) {
                done.add(status);
            }

            @Override
            public void onCancelled() {
            }
        });
        return next(done);
    }

    /** The first call of that operation the provider received with the given leaf value. */
    Map<String, String> received(String operation, String name, String value) throws Exception {
        return await(() -> provider.received.stream().filter(c -> c.containsKey(operation) && value.equals(c.get(name)))
                .findFirst().orElse(null));
    }
}
