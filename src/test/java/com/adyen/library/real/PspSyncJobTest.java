package com.adyen.library.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.adyen.adyenpos.receiver.ConnectivityChange;
import com.adyen.library.PspSyncListener.CompletedStatus;
import com.adyen.library.TransactionListener;

import org.junit.Test;

/** T6: PSP sync hands the terminal's batches to the provider and drops them once it holds them; the network's return starts it. */
public class PspSyncJobTest extends JobRig {

    @Test
    public void syncsBatchesOfPayments() throws Exception {
        register();
        board();
        assertEquals(TransactionListener.CompletedStatus.APPROVED, next(start(request(1250)).done).status);

        assertFalse(lib.getOffline(), lib.getOffline().contains("no batches"));

        assertEquals(CompletedStatus.COMPLETED, pspSync());
        assertEquals(provider.batches.toString(), 1, provider.batches.size());
        assertEquals(terminal.terminalId + "/1", provider.batches.get(0));
        // the provider holds the batch now: the next sync is told to delete it here
        assertEquals(CompletedStatus.COMPLETED, pspSync());
        assertTrue(lib.getOffline(), lib.getOffline().contains("no batches"));
    }

    @Test
    public void networkReturnStartsPspSync() throws Exception {
        set(ConnectivityChange.class, "busy", false);
        register();
        provider.received.clear();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", false));
        received("syncAction", "merchantAccount", MERCHANT);
    }
}
