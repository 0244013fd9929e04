/*
 * Checks that a login request sent to a port with no listener comes back from callObject as an
 * error event, not as a thrown exception. setUp grants location permissions and starts CoreState
 * once, because the client is fetched from it. The event must be flagged as both an error and an
 * IO error, keep the request's transaction id, and carry an error object.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLoginWithPassword;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A failed transport comes back as an IO error carrying the request id.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonRpcHttpClientTest {

    @Before
    public void setUp() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // CoreState is initialised only while Instance() is null, so later setUp runs reuse the
        // existing instance.
        if (CoreState.Instance() == null) {
            CoreState.init(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void transportFailureIsIoError() throws Exception {
        int port;
        // Port 0 lets the system pick a free loopback port, and closing the socket leaves it with
        // no listener, so the request's connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        rpcActionLoginWithPassword action = new rpcActionLoginWithPassword("merchant@example.org", "secret", false);
        action.setTransactionId("tx-2");
        action.setBaseUrl("http://127.0.0.1:" + port + "/api/0.1/");

        // The event is built from whatever callObject returns, so a failure has to come back as
        // data that rpcEventLogin can read.
        rpcEventLogin event = new rpcEventLogin(CoreState.Instance().get(JsonRpcHttpClient.class).callObject(action));

        assertTrue(event.isError());
        assertTrue(event.isIOError());
        // tx-2 set on the action must survive into the error event, so a failure can still be
        // matched to its request.
        assertEquals("tx-2", event.getTransactionId());
        assertNotNull(event.getError());
    }
}
