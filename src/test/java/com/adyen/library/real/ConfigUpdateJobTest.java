/*
 * Checks that configuration segments the provider holds for the terminal's brand and model reach
 * the terminal, and that a queued terminal update still lands after a segment is synchronised.
 * Both tests first register the app and board the terminal through the shared rig. The first test
 * plays the system's part for the config update service: it takes each scheduled alarm's saved
 * intent and runs a new service instance on it. It stops once the terminal holds three configs or
 * ten alarms have fired. The second test calls the sync entry point directly, once with a segment
 * and once without.
 */
package com.adyen.library.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.service.TerminalConfigUpdateIntentService;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.PspSyncListener;
import com.adyen.services.posregister.SynchroniseResponse.SynchroniseStatus;
import com.adyen.services.posregistersync.TerminalUpdateItem;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** T8: the provider's configuration for the terminal's model reaches the terminal segment by segment, in install order. */
public class ConfigUpdateJobTest extends JobRig {

    @Test
    public void pushesConfigSegmentsInInstallOrder() throws Exception {
        // The config is keyed by brand and model joined with no separator, with one version and
        // three segments.
        provider.config(terminal.brand + terminal.model, "sim-v1_32p0", "seg-a", "seg-b", "seg-c");
        register();
        board();
        // A completed PSP sync is required here before any config update is asked for.
        assertEquals(PspSyncListener.CompletedStatus.COMPLETED, pspSync());

        // This only schedules work; nothing reaches the terminal until the loop below runs the
        // alarm's intent.
        lib.checkConfigUpdateAvailable();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The cap of ten firings keeps a service that keeps rescheduling without delivering from
        // looping forever.
        for (int fired = 0; fired < 10 && terminal.configs.size() < 3; fired++) {
            // await idles the main looper until an alarm is scheduled, and fails after 60 s.
            ShadowAlarmManager.ScheduledAlarm alarm = await(alarms::getNextScheduledAlarm);
            Intent due = shadowOf(alarm.operation).getSavedIntent();
            Robolectric.buildService(TerminalConfigUpdateIntentService.class, due).create().startCommand(0, fired);
        }
        // The expected list fixes both count and order: three entries for the version, numbered 1
        // to 3.
        assertEquals(Arrays.asList("sim-v1_32p0/1", "sim-v1_32p0/2", "sim-v1_32p0/3"), terminal.configs);
    }

    @Test
    public void pendingTerminalUpdateWaitsOutAConfigSegment() throws Exception {
        register();
        board();
        TerminalUpdateItem update = new TerminalUpdateItem();
        update.setTerminalId(terminal.terminalId);
        update.setSyncData("merchantAccount=OtherShop".getBytes(StandardCharsets.UTF_8));
        // The update is queued before any sync, so it is already pending when the segment is sent.
        SyncActionDAO.getInstance().insertTerminalUpdate(update);

        GenericConfigData segment = new GenericConfigData();
        segment.setTerminalId(terminal.terminalId);
        segment.setVersion("sim-v1_32p0");
        segment.setInstallOrder(1);
        segment.setSyncData("seg-a".getBytes(StandardCharsets.UTF_8));
        DeviceInfo devInfo = lib.getDefaultDeviceInfo();
        assertEquals(SynchroniseStatus.Successful, RunSyncDevice.synchronise(devInfo, context, segment).getStatus());
        // The plain sync after the segment sync is what must carry the queued update; the
        // assertion prints the terminal's merchants if it did not.
        assertEquals(SynchroniseStatus.Successful, RunSyncDevice.synchronise(devInfo, context).getStatus());
        assertTrue(terminal.merchants.toString(), terminal.merchants.contains("OtherShop"));
    }
}
