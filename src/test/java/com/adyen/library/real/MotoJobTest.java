/*
 * Checks card-not-present payments: moto builds a request for amount value 4200 EUR around a given
 * card number, and pay starts it with a fresh Outcome as listener and returns what arrives on that
 * Outcome's done queue. After registration, one card is approved with a pspReference and a card
 * differing only in its last digit is declined. Without registration the request is refused before
 * any listener runs.
 */
package com.adyen.library.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adyen.library.MotoTransactionRequest;
import com.adyen.library.TransactionListener.CompletedStatus;
import com.adyen.library.exceptions.InvalidTransactionRequestException;

import org.junit.Test;

/** T5: MOTO payments, the card encrypted with the key handed out at registration and authorised by the provider. */
public class MotoJobTest extends JobRig {

    private static MotoTransactionRequest moto(String cardNumber) {
        MotoTransactionRequest r = new MotoTransactionRequest();
        r.setAmountValue(4200);
        r.setAmountCurrency("EUR");
        // substring(12) keeps the last four digits of a 16-digit number, so each card gets its own
        // reference, e.g. phone-order-1111.
        r.setMerchantReference("phone-order-" + cardNumber.substring(12));
        r.setCardNumber(cardNumber);
        r.setCardHolderName("J Smith");
        r.setExpiryMonth(12);
        r.setExpiryYear(2030);
        r.setCvc("737");
        return r;
    }

    private Outcome pay(MotoTransactionRequest request) throws Exception {
        Outcome o = new Outcome();
        lib.initiateTransaction(request, o);
        return next(o.done);
    }

    @Test
    public void authorisedOrRefusedByWhatTheProviderDecrypted() throws Exception {
        register();
        Outcome ok = pay(moto("4111111111111111"));
        assertEquals(CompletedStatus.APPROVED, ok.status);
        assertNotNull(ok.data.get("pspReference"));

        assertEquals(CompletedStatus.DECLINED, pay(moto("4111111111111112")).status);
    }

    @Test(expected = InvalidTransactionRequestException.class)
    public void refusedWithoutEncryptionKey() throws Exception {
        // register() is not called here, so no encryption key exists yet, and initiateTransaction
        // must throw at once rather than report through the listener.
        lib.initiateTransaction(moto("4111111111111111"), new Outcome());
    }
}
