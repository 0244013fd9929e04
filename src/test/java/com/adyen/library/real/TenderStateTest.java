/*
 * Checks how a declined tender is reported when the card balance cannot cover the 1250 requested.
 * Over the SOAP link the listener sees each state once, in a fixed order ending in DECLINED, with
 * the insufficient-funds code. The stored payment records DECLINED and the balance is untouched.
 * Over JSON only the final state is checked, and the code is the generic card-declined one
 * instead.
 */
package com.adyen.library.real;

import static org.junit.Assert.assertEquals;

import static com.adyen.services.posregister.TenderStates.CARD_INSERTED;
import static com.adyen.services.posregister.TenderStates.DECLINED;
import static com.adyen.services.posregister.TenderStates.INITIAL;
import static com.adyen.services.posregister.TenderStates.PIN_ENTERED;
import static com.adyen.services.posregister.TenderStates.PROCESSING_TENDER;
import static com.adyen.services.posregister.TenderStates.TENDER_CREATED;
import static com.adyen.services.posregister.TenderStates.WAIT_FOR_PIN;

import com.adyen.library.TransactionListener.CompletedStatus;
import com.adyen.library.util.TransactionFailureCodes;

import java.util.Arrays;

import org.junit.Test;

/** How the terminal's tender states reach the listener: each state once, in order, then the final status and failure code. */
public class TenderStateTest extends JobRig {

    @Test
    public void soapDeclineReportsEachStateAndTheBalanceFailure() throws Exception {
        register();
        board();
        // 500 is below the 1250 charged next, which is what forces the decline.
        terminal.balance = 500;

        Outcome o = next(start(request(1250)).done);

        assertEquals(CompletedStatus.DECLINED, o.status);
        // o.code is unboxed to int so the codes are compared as numbers, not as objects.
        assertEquals(TransactionFailureCodes.TRANSACTION_FAILURE_CODE_INSUFFICIENT_FUNDS.getCode(), (int) o.code);
        assertEquals(Arrays.asList(INITIAL, TENDER_CREATED, CARD_INSERTED, WAIT_FOR_PIN, PIN_ENTERED, PROCESSING_TENDER,
                DECLINED), o.states);
        assertEquals("DECLINED", lib.getPaymentByTenderReference(o.data.get("tenderReference")).getTenderState());
        assertEquals(500, terminal.balance);
    }

    @Test
    public void jsonDeclineIsACardDecline() throws Exception {
        terminal.json = true;
        register();
        board();
        terminal.balance = 500;

        Outcome o = next(start(request(1250)).done);

        assertEquals(CompletedStatus.DECLINED, o.status);
        assertEquals(TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode(), (int) o.code);
        // Only the last state is checked on the JSON path, since the states before it are not
        // asserted there.
        assertEquals(DECLINED, o.states.get(o.states.size() - 1));
    }
}
