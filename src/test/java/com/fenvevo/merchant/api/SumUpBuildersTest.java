/*
 * Checks the validation the payment and login builders perform in build(), where each refusal is
 * an IllegalArgumentException with a fixed message. One payment builder is filled step by step, so
 * each build fails on the first missing item in this order: affiliate key, currency, then an
 * amount above zero. A foreign transaction id over 128 characters is ignored and the last accepted
 * one is kept. A login builder needs a non-null affiliate key.
 */
package com.fenvevo.merchant.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks SumUpPayment.Builder and SumUpLogin.Builder make before a payment or login can start. */
@RunWith(RobolectricTestRunner.class)
public class SumUpBuildersTest {

    @Test
    public void paymentNeedsAffiliateKeyCurrencyAndANonZeroAmountInThatOrder() {
        SumUpPayment.Builder builder = SumUpPayment.builder();
        assertRefused("Affiliate key is mandatory", builder);
        assertRefused("Currency is mandatory", builder.affiliateKey("key-1"));
        assertRefused("Invalid amount", builder.currency(SumUpPayment.Currency.EUR));
        // 0 is still refused, while 0.01, the next value tried, builds and is kept exactly.
        assertRefused("Invalid amount", builder.productAmount(0));
        assertEquals(0.01, builder.productAmount(0.01).build().getProductAmount(), 0);
        // The three-argument builder checks the amount too, refusing 0 even with key and currency
        // present.
        assertRefused("Invalid amount", SumUpPayment.builder("key-1", 0, SumUpPayment.Currency.EUR));
    }

    @Test
    public void foreignTransactionIdOverLimitIsNotTaken() {
        char[] id = new char[129];
        Arrays.fill(id, 'x');
        SumUpPayment.Builder builder = SumUpPayment.builder("key-1", 1, SumUpPayment.Currency.EUR)
                .foreignTransactionId(new String(id, 0, 128));

        // The 129-character id is not taken, so the 128-character id set before it stays.
        assertEquals(128, builder.foreignTransactionId(new String(id)).build().getForeignTransactionId().length());
    }

    @Test
    public void loginNeedsAnAffiliateKey() {
        try {
            SumUpLogin.builder(null).build();
            fail("built without an affiliate key");
        } catch (IllegalArgumentException e) {
            assertEquals("Affiliate key is mandatory", e.getMessage());
        }
        assertEquals("key-1", SumUpLogin.builder("key-1").build().getAffiliateKey());
    }

    /**
     * Fails the test if build succeeds, and otherwise requires the exception's message to equal
     * the expected text.
     */
    private static void assertRefused(String message, SumUpPayment.Builder builder) {
        try {
            builder.build();
            fail("built: " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
