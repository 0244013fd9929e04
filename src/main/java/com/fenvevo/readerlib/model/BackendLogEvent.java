package com.fenvevo.readerlib.model;

import org.json.JSONObject;

/**
 * A log entry from the reader library, posted on the bus and forwarded to the backend.
 */
public class BackendLogEvent {

    private final JSONObject mMessage;

    public BackendLogEvent(JSONObject message) {
        mMessage = message;
    }

    public JSONObject getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "BackendLogEvent{mMessage=" + mMessage + '}';
    }
}
