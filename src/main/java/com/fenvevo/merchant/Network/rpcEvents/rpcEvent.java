/*
 * Wraps a parsed JSON-RPC reply and reads its "error", "result" and "id" members. The error
 * getters build on getErrorAsJson and return null, zero or a default when the reply has no error
 * object.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.jsonRpcUtilities.jsonEnvelope;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

// NOTE: don't add business logic to this class
public class rpcEvent extends jsonEnvelope implements rpcProtocol {

    public rpcEvent(final JSONObject jo) {
        super(jo);
    }

    /**
     * Null when either the wrapped object or its "error" member is missing; isError and the
     * message getters rely on this.
     */
    public JSONObject getErrorAsJson() {
        return jsonObject() != null ? (JSONObject) jsonObject().opt("error") : null;
    }

    /**
     * Turns the error object back into text and parses it into an Error model; a parse failure is
     * logged and yields null.
     */
    public com.fenvevo.merchant.serverdriven.model.Error getError() {
        com.fenvevo.merchant.serverdriven.model.Error error = null;
        try {
            final String errorJsonString = getErrorAsJson().toString();
            error = JsonHelperFactory.getParser()
                    .parseModel(errorJsonString, com.fenvevo.merchant.serverdriven.model.Error.class);
        } catch (final JsonParsingException e) {
            Log.e("Error parsing JSON to Error", e);
        }

        return error;
    }

    public String getErrorMessage() {
        return getErrorAsJson() != null ? jsonUtil.getString(getErrorAsJson(), "message", null) : null;
    }

    public String getErrorLongMessage() {
        // Reads the "data.message" path, with the top-level message passed as the default.
        return getErrorAsJson() != null ? jsonUtil.getString(getErrorAsJson(), "data.message", getErrorMessage()) : null;
    }

    public boolean isError() {
        return getErrorAsJson() != null;
    }

    public boolean isIOError() {
        return jsonUtil.getBool(getErrorAsJson(), "isIOException");
    }

    /**
     * Returns 0 both for a reply with no error and for an error without a code, so 0 alone can't
     * tell these apart.
     */
    public int getErrorCode() {
        int errorCode = 0;
        if (isError()) {
            errorCode = jsonUtil.getInt(getErrorAsJson(), "code", 0);
        }
        return errorCode;
    }

    public boolean hasProposal() {
        return getProposal() != null;
    }

    public String getProposal() {
        return getErrorAsJson() != null ? jsonUtil.getString(getErrorAsJson(), "data.proposal", null) : null;
    }

    public String getTransactionId() {
        final Object transactionId = jsonObject().opt("id");
        return transactionId != null ? (String) transactionId : null;
    }

    public JSONObject getResultObject() {
        return (JSONObject) jsonObject().opt("result");
    }

    /**
     * Null when "result" is missing or isn't a JSON object.
     */
    public String getResultString() {
        final JSONObject resultObject = jsonObject().optJSONObject("result");
        return resultObject == null ? null : resultObject.toString();
    }

    /**
     * The empty-string default makes a missing "screens" key count as no screens.
     */
    public boolean hasScreens() {
        return !TextUtils.isEmpty(jsonUtil.getString(getResultObject(), "screens", ""));
    }
}
