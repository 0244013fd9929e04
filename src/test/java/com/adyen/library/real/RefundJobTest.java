/*
 * Drives refunds through scheduleRefund and checks which provider call each lands on. refund
 * collects the listener's status on a queue and waits for it, and refundOf builds a EUR refund
 * whose payment reference repeats the amount. With a tender reference the provider sees
 * scheduleRefund, and without one it sees plain refund. When the provider is down the refund comes
 * back QUEUED and the next PSP sync sends it, keyed by the payment's pspReference. A REFUND
 * transaction type instead runs on the terminal and credits the card balance.
 */
package com.adyen.library.real;

import static org.junit.Assert.assertEquals;

import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.PspSyncListener;
import com.adyen.library.RefundCompleteListener.CompletedStatus;
import com.adyen.library.TransactionListener;
import com.adyen.library.TransactionRequest;
import com.adyen.services.posregister.CreateTenderRequest.TransactionTypes;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/** T4: refunds submitted to the provider online, queued offline and sent by the next PSP sync, or run on the terminal. */
public class RefundJobTest extends JobRig {

    private CompletedStatus refund(RefundData data) throws Exception {
        BlockingQueue<CompletedStatus> done = new LinkedBlockingQueue<>();
        lib.scheduleRefund(data, (status, message) -> done.add(status));
        return next(done);
    }

    private static RefundData refundOf(long value, String originalReference) {
        RefundData d = new RefundData();
        d.setAmount(value);
        d.setCurrency("EUR");
        d.setOriginalReference(originalReference);
        d.setPaymentReference("refund-" + value);
        return d;
    }

    @Test
    public void onlineRefundsAreSubmitted() throws Exception {
        register();
        RefundData pos = refundOf(700, "8800000000000001");
        // The tender reference is what sends this refund to scheduleRefund, while the second
        // refund, which has none, reaches refund.
        pos.setTenderReference("SIM001-1-1");
        assertEquals(CompletedStatus.OK, refund(pos));
        received("scheduleRefund", "originalReference", "8800000000000001");

        assertEquals(CompletedStatus.OK, refund(refundOf(300, "8800000000000002")));
        received("refund", "originalReference", "8800000000000002");
    }

    @Test
    public void offlineRefundIsQueuedThenSentByPspSync() throws Exception {
        register();
        board();
        Outcome paid = next(start(request(1250)).done);
        assertEquals(TransactionListener.CompletedStatus.APPROVED, paid.status);

        provider.down = true;
        // The original reference is left null, with only the payment's tender reference set. The
        // request the sync later sends must still carry that payment's pspReference as
        // originalReference.
        RefundData d = refundOf(1250, null);
        d.setTenderReference(paid.data.get("tenderReference"));
        assertEquals(CompletedStatus.QUEUED, refund(d));

        provider.down = false;
        assertEquals(PspSyncListener.CompletedStatus.COMPLETED, pspSync());
        received("scheduleRefund", "originalReference", paid.data.get("pspReference"));
    }

    @Test
    public void emvRefundCreditsTheCard() throws Exception {
        register();
        board();
        long before = terminal.balance;
        TransactionRequest r = request(400);
        r.setTransactionType(TransactionTypes.REFUND);

        assertEquals(TransactionListener.CompletedStatus.APPROVED, next(start(r).done).status);
        // The terminal refund raises the balance by exactly the amount, e.g. 10000 before gives
        // 10400 after.
        assertEquals(before + 400, terminal.balance);
    }
}
