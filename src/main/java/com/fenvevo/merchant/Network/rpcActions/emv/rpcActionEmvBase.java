package com.fenvevo.merchant.Network.rpcActions.emv;

import android.support.annotation.Nullable;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for all EMV messages that are sent to the server.
 * This contains the PARAM_READER parameter, as well as some helper methods.
 */
public abstract class rpcActionEmvBase extends rpcAction {

    public static final String PARAM_READER = "reader";

    /**
     * No tx_id is added, for actions sent before a transaction id is known, such as "start".
     */
    public rpcActionEmvBase(final String method) {
        super(method, "");
    }

    public rpcActionEmvBase(final String method, final String transactionId) {
        this(method);
        addKV("tx_id", transactionId);
    }

    /**
     * Final, so every EMV action's reply is parsed as rpcEventEmvServerResponse.
     */
    @Override
    public final Class getEventClass() {
        return rpcEventEmvServerResponse.class;
    }

    /**
     * Take a list of ReaderResponses and sets them up to be sent to the server.
     */
    protected void addReaderBytes(@Nullable final List<ReaderResponse> replies) {
        // A null list leaves "reader" out, but an empty list still sends "reader": {"responses":
        // []}.
        if (replies != null) {
            final JSONObject reader = new JSONObject();
            final JSONArray responses = new JSONArray();

            for (ReaderResponse reply : replies) {
                final JSONObject response = new JSONObject();
                jsonUtil.setBool(response, "is_successful", reply.isSuccessful());

                // Successful replies carry their bytes as Base64. Failed ones carry only the
                // reader's error code.
                if (reply.isSuccessful()) {
                    addKV(response, "response", reply.getBase64String());
                } else {
                    addKV(response, "error", reply.getReaderError().getErrorCode());
                }

                responses.put(response);
            }
            jsonUtil.setArrayObject(reader, "responses", responses);

            addKV(PARAM_READER, reader);
        }
    }
}
