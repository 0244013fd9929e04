/*
 * Parses the result object into a Map of keys to URL strings through the shared parser.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import java.util.Map;

import org.json.JSONObject;

public class rpcEventGetReceiptUrls extends rpcEvent {

    public rpcEventGetReceiptUrls(final JSONObject response) {
        super(response);
    }

    public Map<String, String> getUrls() {
        try {
            return JsonHelperFactory.getParser().parse(getResultObject(), Map.class);
        } catch (final JsonParsingException e) {
            final String errorMessage = String.format("Failed to parse URL response: %s", getResultObject());
            return null;
        }
    }
}
