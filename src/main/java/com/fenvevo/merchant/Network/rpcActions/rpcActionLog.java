/*
 * Sends a log message to the common API at info level, taking either a structured JSONObject or
 * plain text as the message value.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLog;

import org.json.JSONObject;

public class rpcActionLog extends rpcAction {

    // local constants
    private static final String sCommand = "log";

    public rpcActionLog(JSONObject message) {

        super(sCommand,"common");

        // The level is fixed to info in both constructors, and no other level can be passed.
        addKV("log_level", "info" );
        addKV("message", message);
    }

    public rpcActionLog(String message) {

        super(sCommand, "common");

        addKV("log_level", "info");
        addKV("message", message);
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventLog.class;
    }
}
