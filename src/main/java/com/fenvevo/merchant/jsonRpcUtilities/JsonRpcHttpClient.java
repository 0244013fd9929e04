/*
 * Builds a JSON-RPC 2.0 request from an rpcAction, posts it synchronously through OkHttp, and
 * returns the reply only if it holds a result or an error member. Unreadable bodies, transport
 * errors, bad URLs and request-building failures come back instead as a synthetic error envelope
 * that carries the request's id.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcProtocol;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC 2.0 over HTTP POST to the action's base url + target. A failed transport or an answer
 * that is no JSON-RPC envelope becomes an error envelope carrying the request id.
 */
public class JsonRpcHttpClient implements JsonRpcClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient mHttpClient;

    /**
     * The provided client is null when the pinning client could not be built; a plain client is
     * used then.
     */
    @Inject
    public JsonRpcHttpClient(OkHttpClient httpClient) {
        mHttpClient = httpClient != null ? httpClient : new OkHttpClient();
    }

    @Override
    public JSONObject callObject(rpcAction action) {
        // Read once, so the request and any synthetic error reply carry the same id.
        final String id = action.getTransactionId();
        try {
            JSONObject request = new JSONObject();
            request.put(rpcProtocol.kJsonRpc, rpcProtocol.kJsonRpcVersion);
            request.put(rpcProtocol.kMethod, action.getMethod());
            request.put(rpcProtocol.kParams, action.jsonObject());
            request.put(rpcProtocol.kId, id);

            Request httpRequest = new Request.Builder()
                    .url(action.getBaseUrl() + action.getTargetApi())
                    .post(RequestBody.create(JSON, request.toString()))
                    .build();
            // execute blocks the calling thread until the reply arrives, so this cannot run on the
            // Android main thread.
            Response response = mHttpClient.newCall(httpRequest).execute();
            String body = response.body().string();
            try {
                JSONObject envelope = new JSONObject(body);
                if (envelope.has(rpcProtocol.kAttr_Result) || envelope.has(rpcProtocol.kAttr_Error)) {
                    return envelope;
                }
            } catch (JSONException e) {
                Log.e("No JSON-RPC answer from " + httpRequest.urlString() + ": " + body);
            }
            // The HTTP status goes into code only for a non-2xx reply: a 502 gives code 502, while
            // a 200 with a non-RPC body gives 0, which errorEnvelope leaves out.
            return errorEnvelope(id, false, response.isSuccessful() ? 0 : response.code(),
                    "No JSON-RPC answer (HTTP " + response.code() + " " + response.message() + ")");
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: the url could not be parsed
            Log.e("JSON-RPC call " + action.getMethod() + " failed", e);
            // Only this branch sets isIOException to true; code stays 0, so it is left out.
            return errorEnvelope(id, true, 0, e.getMessage());
        } catch (JSONException e) {
            // A JSONException here comes from building the request, since a body that fails to
            // parse is caught above.
            return errorEnvelope(id, false, 0, e.getMessage());
        }
    }

    /**
     * Builds an envelope holding the id and an error object with isIOException, message and, when
     * it is not zero, code.
     */
    private static JSONObject errorEnvelope(String id, boolean ioError, int code, String message) {
        JSONObject error = new JSONObject();
        jsonUtil.setBool(error, "isIOException", ioError);
        if (code != 0) {
            jsonUtil.setInt(error, "code", code);
        }
        jsonUtil.setString(error, "message", message);
        JSONObject envelope = new JSONObject();
        jsonUtil.setString(envelope, rpcProtocol.kId, id);
        jsonUtil.setObject(envelope, rpcProtocol.kAttr_Error, error);
        return envelope;
    }
}
