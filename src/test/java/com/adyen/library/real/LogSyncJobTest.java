package com.adyen.library.real;

import com.adyen.library.LogEvent.LogType;

import org.junit.Test;

/** T7: diagnose events are sent to the provider's sync service and removed once it accepts them. */
public class LogSyncJobTest extends JobRig {

    private static final String EVENT = "onRegistrationComplete: OK";

    @Test
    public void sendsDiagnoseEventsAndPurgesThem() throws Exception {
        register();
        await(() -> lib.getLogs(LogType.DIAGNOSE).contains(EVENT) ? true : null);

        lib.syncLogs();

        received("diagnoseSync", "eventType", "BOARDING_APP");
        await(() -> lib.getLogs(LogType.DIAGNOSE).contains(EVENT) ? null : true);
    }
}
