/*
 * Checks parameter normalisation for the payment screen. getNormalisedParameters maps each
 * accepted alias, in whatever case or separator style, to its canonical key and converts the value
 * to the type the screen reads. It drops unknown keys, nulls and values that cannot be converted.
 * Inputs come from a hand-built Bundle, from a callback URL's query read by
 * getParametersFromIntent, and from the intent openPaymentActivity really sends. Together these
 * show that every builder field arrives under its canonical name.
 */
package com.fenvevo.merchant.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The caller's parameters reach the payment screen under the canonical names it reads, whatever
 * alias, case or value type the caller used.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {

    @Test
    public void aliasesAndTypesAreNormalisedAndUnknownOrUnusableValuesDropped() {
        Bundle in = new Bundle();
        in.putString("Affiliate_Key", "key-1");
        // productTotal is an alias of amount, and the string 12.50 comes out as the double 12.5.
        in.putString("productTotal", "12.50");
        in.putString("RECEIPT-EMAIL", "anna@shop.example");
        in.putString("ForeignTransactionId", "order-7");
        in.putBoolean("skip-success-screen", true);
        // Not a number, so tip-amount is dropped rather than carried through.
        in.putString("tip-amount", "a lot");
        // A null value is dropped as well, and colour is not a known parameter at all.
        in.putString("title", null);
        in.putString("colour", "red");

        Bundle out = ApiUtils.getNormalisedParameters(in);

        // Exactly the five usable inputs remain, under their canonical names; tip-amount, title
        // and colour are gone.
        assertEquals(new HashSet<>(Arrays.asList("affiliate-key", "amount", "receipt-email", "foreign-tx-id",
                "skip-success-screen")), out.keySet());
        assertEquals(12.5, out.getDouble("amount"), 0);
        assertEquals("anna@shop.example", out.getString("receipt-email"));
        assertTrue(out.getBoolean("skip-success-screen"));
    }

    @Test
    public void callbackUrlQueryIsReadAsParameters() {
        // Query values arrive URL-encoded: %3A%2F%2F decodes to :// and %2B to +. receiptSms maps
        // to receipt-mobilephone.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sumupmerchant://pay/1.0?affiliateKey=key-1&amount=3.5"
                + "&currency=pln&callback=https%3A%2F%2Fshop.example%2Fdone&receiptSms=%2B48501234567"));

        Bundle out = ApiUtils.getNormalisedParameters(ApiUtils.getParametersFromIntent(intent, "callback_url"));

        assertEquals("key-1", out.getString("affiliate-key"));
        assertEquals(3.5, out.getDouble("amount"), 0);
        // Keys are normalised, but this value keeps the caller's lower case.
        assertEquals("pln", out.getString("currency"));
        assertEquals("https://shop.example/done", out.getString("callback"));
        assertEquals("+48501234567", out.getString("receipt-mobilephone"));
    }

    @Test
    public void skipSuccessScreenInACallbackUrlQueryIsReadAsABoolean() {
        // Every query value is a string, so true has to be converted before getBoolean can read
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sumupmerchant://pay/1.0?affiliateKey=key-1&amount=3.5"
                + "&currency=pln&skip-success-screen=true"));

        Bundle out = ApiUtils.getNormalisedParameters(ApiUtils.getParametersFromIntent(intent, "callback_url"));

        assertTrue(out.getBoolean("skip-success-screen"));
    }

    @Test
    public void everyPaymentFieldSentBySumUpApiIsReadBackUnderItsCanonicalName() {
        // openPaymentActivity starts the screen for a result, so it needs a real activity as host.
        // Robolectric records the intent instead of launching it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SumUpPayment payment = SumUpPayment.builder("key-1", 9.99, SumUpPayment.Currency.PLN)
                .accessToken("token-1").foreignTransactionId("order-7").productTitle("Tea")
                .receiptEmail("anna@shop.example").receiptSMS("+48501234567").addAdditionalInfo("table", "4")
                .skipSuccessScreen().tipAmount(1.5).build();

        SumUpAPI.openPaymentActivity(host, payment, 7);
        // Takes the intent recorded for request code 7, exactly as the payment screen would
        // receive it.
        Intent sent = shadowOf(host).getNextStartedActivityForResult().intent;
        Bundle out = ApiUtils.getNormalisedParameters(
                ApiUtils.getParametersFromIntent(sent, "activity_for_result"));

        // The sent intent must name the loading activity class, so the normalised values are the
        // ones that screen would read.
        assertEquals(LoadSumUpPaymentsActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("key-1", out.getString(ApiParameter.AFFILIATE_KEY.canonicalName()));
        assertEquals("token-1", out.getString(ApiParameter.ACCESS_TOKEN.canonicalName()));
        assertEquals(9.99, out.getDouble(ApiParameter.AMOUNT.canonicalName()), 0);
        // The PLN constant arrives as the string PLN.
        assertEquals("PLN", out.getString(ApiParameter.CURRENCY.canonicalName()));
        assertEquals("Tea", out.getString(ApiParameter.TITLE.canonicalName()));
        assertEquals("anna@shop.example", out.getString(ApiParameter.RECEIPT_EMAIL.canonicalName()));
        assertEquals("+48501234567", out.getString(ApiParameter.RECEIPT_PHONE.canonicalName()));
        // Additional info travels as a serializable map, so it is compared against a one-entry
        // map.
        assertEquals(Collections.singletonMap("table", "4"),
                out.getSerializable(ApiParameter.ADDITIONAL_INFO.canonicalName()));
        assertEquals("order-7", out.getString(ApiParameter.FOREIGN_TRANSACTION_ID.canonicalName()));
        assertTrue(out.getBoolean(ApiParameter.SKIP_SUCCESS_SCREEN.canonicalName()));
        assertEquals(1.5, out.getDouble(ApiParameter.TIP_AMOUNT.canonicalName()), 0);
    }
}
