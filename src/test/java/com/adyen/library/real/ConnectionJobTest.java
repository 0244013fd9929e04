/*
 * Checks that, with eager connection on, the library reconnects a terminal that dropped while out
 * of reach. The listener's callbacks are recorded as words in a thread-safe list, and the test
 * waits on them. The connect service is run by hand: first from the intent the library started,
 * then from the retry alarm it scheduled. That alarm is found by its retry counter extra. The
 * static outOfRange flag in the shared rig makes every socket connect fail until the test clears
 * it, so the first attempt fails and the retry succeeds.
 */
package com.adyen.library.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.adyenpos.service.TerminalConnectIntentService;
import com.adyen.library.DeviceInfo;
import com.adyen.library.callbacks.TerminalConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** T9: with eager connection the library reconnects a lost terminal, retrying while it is out of reach, then syncs; the connection listener hears each step. */
public class ConnectionJobTest extends JobRig {

    /**
     * Callbacks may add from library threads while await reads on the test thread, hence a
     * copy-on-write list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private void hears(String what) throws Exception {
        // await treats null as not yet, so the probe returns true or null rather than false.
        await(() -> heard.contains(what) ? true : null);
    }

    /** Runs the connect service as the system would for the intent. */
    private static void run(Intent intent) {
        Robolectric.buildService(TerminalConnectIntentService.class, intent).create().startCommand(0, 1);
    }

    /** The service's next scheduled check, once it has the given retry count. */
    private Intent nextCheck(int retries) throws Exception {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Searches every scheduled alarm for one aimed at the connect service whose retry counter
        // equals the count asked for; an intent without the extra reads -1 and so never matches.
        return await(() -> alarms.getScheduledAlarms().stream().map(a -> shadowOf(a.operation).getSavedIntent())
                .filter(i -> TerminalConnectIntentService.class.getName().equals(i.getComponent().getClassName())
                        && i.getIntExtra(TerminalConnectIntentService.RETRY_CONNECT_COUNTER, -1) == retries)
                .findFirst().orElse(null));
    }

    @Test
    public void eagerConnectionRetriesAndReconnects() throws Exception {
        register();
        board();
        lib.registerTerminalConnectionListener(new TerminalConnectionListener() {
            @Override
            public void onConnected(DeviceInfo deviceInfo) {
                heard.add("connected");
            }

            @Override
            public void onDisconnected(DeviceInfo deviceInfo) {
                heard.add("disconnected");
            }

            @Override
            public void onConnecting(DeviceInfo deviceInfo, int retryCounter) {
                heard.add("connecting");
            }

            @Override
            public void onConnectingFailed(DeviceInfo deviceInfo, String message) {
                heard.add("failed");
            }

            @Override
            public void onStatusChanged(TerminalConnectionStatus status, DeviceInfo deviceInfo, String message) {
            }
        });

        // While set, the rig's socket shadow throws a connect exception, so reconnect attempts
        // fail as if the terminal were out of range.
        outOfRange = true;
        terminal.drop();
        hears("disconnected");

        lib.enableEagerConnection();
        // Enabling eager connection starts the connect service; the test takes that intent from
        // the application shadow and runs it itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TerminalConnectIntentService.class.getName(), started.getComponent().getClassName());
        run(started);
        hears("connecting");
        hears("failed");
        // A failed attempt must leave a check scheduled with retry counter 1.
        Intent retry = nextCheck(1);

        outOfRange = false;
        // Both lists are cleared so the waits below are satisfied only by events after the retry.
        heard.clear();
        provider.received.clear();
        run(retry);
        hears("connected");
        assertTrue(lib.isConnected());
        // After success the next scheduled check carries counter 0, so the count starts over.
        nextCheck(0);
        // once connected, the terminal is identified and the PSP sync runs
        received("syncAction", "merchantAccount", MERCHANT);
    }
}
