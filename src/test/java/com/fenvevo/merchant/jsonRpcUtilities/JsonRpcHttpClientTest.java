package com.fenvevo.merchant.jsonRpcUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLoginWithPassword;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A login action goes out as a JSON-RPC 2.0 POST and its answer is read into its event; a failed
 * transport comes back as an IO error carrying the request id.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonRpcHttpClientTest {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private HttpServer mServer;
    private JSONObject mReceived;
    private String mPath;

    @Before
    public void setUp() throws IOException {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (CoreState.Instance() == null) {
            CoreState.init(RuntimeEnvironment.getApplication());
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    mPath = exchange.getRequestURI().getPath();
                    mReceived = new JSONObject(read(exchange.getRequestBody()));
                    JSONObject answer = new JSONObject()
                            .put("jsonrpc", "2.0")
                            .put("id", mReceived.getString("id"))
                            .put("result", new JSONObject().put("accesstoken", "token-1"));
                    byte[] body = answer.toString().getBytes(UTF8);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } catch (Exception e) {
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void loginRoundTrip() throws Exception {
        rpcActionLoginWithPassword action = new rpcActionLoginWithPassword("merchant@example.org", "secret", false);
        action.setTransactionId("tx-1");
        action.setBaseUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/0.1/");

        JsonRpcClient client = CoreState.Instance().get(JsonRpcHttpClient.class);
        rpcEventLogin event = new rpcEventLogin(client.callObject(action));

        assertEquals("/api/0.1/auth", mPath);
        assertEquals("2.0", mReceived.getString("jsonrpc"));
        assertEquals("login", mReceived.getString("method"));
        assertEquals("tx-1", mReceived.getString("id"));
        assertEquals("merchant@example.org", mReceived.getJSONObject("params").getString("username"));
        assertFalse(mReceived.getJSONObject("params").getBoolean("hashed"));
        assertFalse(event.isError());
        assertEquals("tx-1", event.getTransactionId());
        assertEquals("token-1", event.getAccessToken());
    }

    @Test
    public void transportFailureIsIoError() throws Exception {
        int port = mServer.getAddress().getPort();
        mServer.stop(0);
        rpcActionLoginWithPassword action = new rpcActionLoginWithPassword("merchant@example.org", "secret", false);
        action.setTransactionId("tx-2");
        action.setBaseUrl("http://127.0.0.1:" + port + "/api/0.1/");

        rpcEventLogin event = new rpcEventLogin(CoreState.Instance().get(JsonRpcHttpClient.class).callObject(action));

        assertTrue(event.isError());
        assertTrue(event.isIOError());
        assertEquals("tx-2", event.getTransactionId());
        assertNotNull(event.getError());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), UTF8);
    }
}
