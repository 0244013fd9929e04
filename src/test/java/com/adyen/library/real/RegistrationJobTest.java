/*
 * Checks registration against the provider. A wrong password yields ERROR_BADCREDENTIALS and
 * leaves the app unregistered. The right one yields OK with the currencies and merchant account
 * code filled in, and unRegisterApp clears both the flag and the currencies. An unreachable
 * provider reports ERROR_NOROUTE rather than bad credentials.
 */
package com.adyen.library.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adyen.library.RegistrationCompleteListener.CompletedStatus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/** T1: register the app at the provider, then unregister it. */
public class RegistrationJobTest extends JobRig {

    @Test
    public void registersThenUnregisters() throws Exception {
        // One queue serves both registerApp calls. Each listener adds its status name, and next
        // reads them back in the order the calls completed.
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        lib.registerApp(MERCHANT, USER, "wrong", (status, info, message) -> done.add(status.name()));
        assertEquals(CompletedStatus.ERROR_BADCREDENTIALS.name(), next(done));
        assertFalse(lib.isAppRegistered());

        lib.registerApp(MERCHANT, USER, PASSWORD, (status, info, message) -> done.add(status.name()));
        assertEquals(CompletedStatus.OK.name(), next(done));
        assertTrue(lib.isAppRegistered());
        // Compared as sets, so the order in which getCurrencies lists them does not matter.
        assertEquals(new HashSet<>(Arrays.asList("EUR", "PLN", "GBP")), new HashSet<>(lib.getCurrencies()));
        assertEquals(USER + "@Company.MerchantAccount." + MERCHANT, lib.getMerchantAccountCode());

        lib.unRegisterApp();
        assertFalse(lib.isAppRegistered());
        assertTrue(lib.getCurrencies().isEmpty());
    }

    @Test
    public void unreachableProviderIsNoRoute() throws Exception {
        provider.down = true;
        BlockingQueue<CompletedStatus> done = new LinkedBlockingQueue<>();
        lib.registerApp(MERCHANT, USER, PASSWORD, (status, info, message) -> done.add(status));
        assertEquals(CompletedStatus.ERROR_NOROUTE, next(done));
    }
}
