/*
 * Runs card payments on the boarded terminal and checks the results. attendant installs a
 * signature listener that records each request's description and approves with fixed signature
 * bytes, plus a print listener that reports every receipt as printed. It must be called before the
 * payment starts. With a signature card, the SOAP and JSON paths both end APPROVED, record a
 * signature request naming the amount, and store a merchant receipt. The cancel test slows the
 * terminal so cancelTransaction lands mid-tender, leaving the balance as it was.
 */
package com.adyen.library.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adyen.library.ReceiptType;
import com.adyen.library.TransactionListener.CompletedStatus;
import com.adyen.library.callbacks.PrintReceiptResponse;
import com.adyen.library.callbacks.SignatureResponse;
import com.adyen.library.util.TenderOptions;
import com.adyen.services.posregister.ReceiptLine;
import com.adyen.services.posregister.TenderStates;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/** T3: card transactions on the boarded terminal, SOAP and JSON, with signature, receipts and cancel. */
public class TransactionJobTest extends JobRig {

    /** Signs and prints what the terminal asks for, recording the signature requests. */
    private final BlockingQueue<String> signed = new LinkedBlockingQueue<>();

    private void attendant() {
        lib.setSignatureListener(new com.adyen.library.callbacks.SignatureListener() {
            @Override
            public SignatureResponse onSignatureRequested(com.adyen.library.callbacks.SignatureRequest request) {
                // The description is queued so the test can check it names the amount, e.g. 1250.
                signed.add(request.describe());
                SignatureResponse r = new SignatureResponse();
                r.setApproved(true);
                // Any non-empty payload serves; these tests never inspect its content.
                r.setSignatureData("{\"points\":[1,2,3]}".getBytes());
                return r;
            }

            @Override
            public void onSignatureTimedOut() {
            }
        });
        lib.setPrintReceiptListener(request -> {
            PrintReceiptResponse r = new PrintReceiptResponse();
            r.setStatus(com.adyen.services.posregister.PrintReceiptResponse.Status.Printed);
            return r;
        });
    }

    @Test
    public void soapPaymentWithSignatureAndReceipts() throws Exception {
        register();
        board();
        attendant();
        // Set after board() and before the payment, so this tender asks for a signature and passes
        // through CHECK_SIGNATURE.
        terminal.signatureCard = true;
        long before = terminal.balance;

        // ReceiptHandler is requested so that receipts exist for both getReceipts checks below.
        Outcome o = next(start(request(1250, TenderOptions.ReceiptHandler)).done);

        assertEquals(CompletedStatus.APPROVED, o.status);
        // poll does not wait, so the signature request must already be queued by the time the
        // tender has completed.
        assertTrue(signed.poll().contains("1250"));
        assertTrue(o.states.toString(), o.states.contains(TenderStates.CHECK_SIGNATURE));
        // The approved payment debits the card by exactly the amount, e.g. 10000 before leaves
        // 8750.
        assertEquals(before - 1250, terminal.balance);
        String tender = o.data.get("tenderReference");
        assertFalse(lib.getReceipts(tender, ReceiptType.MerchantReceipt).isEmpty());
        assertFalse(lib.getReceipts(tender, ReceiptType.CardHolderReceipt).isEmpty());
        assertEquals("APPROVED", lib.getPaymentByTenderReference(tender).getTenderState());
        // The PSP line goes before the terminal's own footer lines, which stay.
        List<ReceiptLine> footer = lib.getReceipts(tender, ReceiptType.MerchantReceipt).get(0).getFooter();
        // Three lines: the pspReference first, then the terminal's two footer lines, the last
        // reading Merchant.
        assertEquals(3, footer.size());
        assertEquals(o.data.get("pspReference"), footer.get(0).getValue());
        assertEquals("Merchant", footer.get(2).getValue());
    }

    @Test
    public void jsonPaymentWithSignatureAndReceipts() throws Exception {
        terminal.json = true;
        register();
        board();
        attendant();
        terminal.signatureCard = true;

        Outcome o = next(start(request(990, TenderOptions.ReceiptHandler)).done);

        assertEquals(CompletedStatus.APPROVED, o.status);
        assertTrue(signed.poll().contains("990"));
        String tender = o.data.get("tenderReference");
        assertFalse(lib.getReceipts(tender, ReceiptType.MerchantReceipt).isEmpty());
    }

    @Test
    public void cancelStopsTheTender() throws Exception {
        register();
        board();
        // Each terminal step takes 3 seconds, leaving time to cancel before the tender completes.
        terminal.stepMillis = 3000;
        long before = terminal.balance;

        Outcome o = start(request(700));
        // Polls every 10 ms, for up to 30 seconds, until TENDER_CREATED has been reported, so the
        // cancel targets a tender that exists. On timeout the cancel is sent anyway.
        long end = System.currentTimeMillis() + 30000;
        while (!o.states.contains(TenderStates.TENDER_CREATED) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        lib.cancelTransaction();

        assertEquals(CompletedStatus.CANCELLED, next(o.done).status);
        // An unchanged balance shows the cancelled tender charged nothing.
        assertEquals(before, terminal.balance);
    }
}
