package com.adyen.adyenpos.util;

import com.adyen.adyenpos.generic.StateMessageResult;

import org.json.JSONObject;

/**
 * Handles one event the terminal reported over the JSON protocol.
 */
public interface JsonCommunicationCommands {

    StateMessageResult command(JSONObject event) throws Exception;
}
