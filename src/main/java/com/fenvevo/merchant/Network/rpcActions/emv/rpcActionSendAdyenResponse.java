/*
 * Builds the "send_adyen_response" request from an event, taking the transaction id from the
 * shared order model rather than from the caller.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.events.SendAdyenResponseEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action used to send the Adyen library response to the server.
 */
public class rpcActionSendAdyenResponse extends rpcActionEmvBase {

    public rpcActionSendAdyenResponse(final SendAdyenResponseEvent event) {
        super("send_adyen_response", OrderModel.Instance().getTransactionId());

        // The signature key is left out when the event carries no signature.
        if (event.getSignature() != null) {
            addKV("signature", event.getSignature());
        }

        // The response is serialised to text by the app's parser and read back as a JSONObject, so
        // it nests as an object rather than a quoted string.
        try {
            final String adyenResponseJson = JsonHelperFactory.getParser().toJsonString(event.getAdyenResponse());
            final JSONObject adyenResponse = new JSONObject(adyenResponseJson);
            addKV("adyen_lib_response", adyenResponse);
        } catch (JSONException | JsonParsingException exception) {
            throw new IllegalStateException("Failed to parse AdyenResponse: " + exception);
        }
    }
}
