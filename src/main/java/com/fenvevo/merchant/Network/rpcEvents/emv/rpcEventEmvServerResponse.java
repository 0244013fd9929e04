/*
 * Wraps one server reply in the EMV card flow and exposes its fields for the app and the card
 * reader. Each getter reads the stored JSON again on every call. Lists of reader requests,
 * timeouts and unprotected commands log and drop bad entries rather than failing. Transaction and
 * screen models go through the shared JSON parser, and a parse failure yields null.
 */
package com.fenvevo.merchant.Network.rpcEvents.emv;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class rpcEventEmvServerResponse extends rpcEvent implements rpcEventTransactionInfo {

    public rpcEventEmvServerResponse(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Returns null for an error reply, for a missing or empty transaction string, or when parsing
     * fails; the failure is logged, not rethrown.
     */
    @Override
    public Transaction getTransaction() {
        if (isError()) {
            return null;
        }

        String trans = jsonUtil.getString(getResultObject(), "transaction", "");
        if (!TextUtils.isEmpty(trans)) {
            try {
                return JsonHelperFactory.getParser().parseModel(trans, Transaction.class);
            } catch (JsonParsingException e) {
                Log.e("Unable to parse transaction object from " + this.getClass().getCanonicalName() + "event", e);
            }
        }
        return null;
    }

    /**
     * Null for error replies; otherwise the action value from the result, or null when it is
     * absent.
     */
    public String getResultAction() {
        return isError() ? null :
                jsonUtil.getString(getResultObject(), "action", null);
    }

    /**
     * Reads reader.transaction_message_key in the result object without an isError check, falling
     * back to null.
     */
    public String getTransactionMessageKey() {
        return jsonUtil.getString(getResultObject(), "reader.transaction_message_key", null);
    }

    public String getTxId() {
        return jsonUtil.getString(jsonObject(), "result.tx_id");
    }

    /**
     * An element that cannot be read as a string is logged and skipped, so the list can be shorter
     * than the array: three entries with a bad second give two strings.
     */
    public List<String> getReaderRequests() {
        JSONArray readerRequests = jsonUtil.getArrayObject(jsonObject(), "result.reader.requests");
        List<String> requests = new ArrayList<>();
        for (int i = 0; i < readerRequests.length(); i++) {
            try {
                requests.add(readerRequests.getString(i));
            } catch (JSONException e) {
                Log.e("JSONException when parsing requests for the reader: ", e);
            }
        }
        return requests;
    }

    /**
     * Same pattern for sdk_timeouts: unreadable ints are dropped, so a position here need not
     * match the source array.
     */
    public List<Integer> getReaderTimeouts() {
        JSONArray readerTimeouts = jsonUtil.getArrayObject(jsonObject(), "result.reader.sdk_timeouts");
        List<Integer> timeouts = new ArrayList<>();
        for (int i = 0; i < readerTimeouts.length(); i++) {
            try {
                Integer timeoutsInt = readerTimeouts.getInt(i);
                timeouts.add(timeoutsInt);
            } catch (JSONException e) {
                Log.e("JSONException when parsing timeouts for the reader: ", e);
            }
        }
        return timeouts;
    }

    public String getLeaveProtectedMode() {
        return jsonUtil.getString(jsonObject(), "result.reader.leave_protected_session");
    }

    /**
     * Output follows UnprotectedCommand.Type declaration order, not JSON order; absent type keys
     * are skipped, and an entry without a readable cmd or app_timeout is logged and left out.
     */
    public List<UnprotectedCommand> getReaderUnprotectedCommands() {
        JSONObject unprotectedCommands = jsonUtil.getJSONObject(jsonObject(), "result.reader.unprotected_cmds");
        List<UnprotectedCommand> readerUnprotectedCommand = new ArrayList<>();
        for (UnprotectedCommand.Type command : UnprotectedCommand.Type.values()) {
            JSONObject cmd = jsonUtil.getJSONObject(unprotectedCommands, command.getText());
            if (cmd != null) {
                UnprotectedCommand unprotectedCommand = null;
                try {
                    unprotectedCommand = new UnprotectedCommand(command, cmd.getString("cmd"), cmd.getInt("app_timeout"));
                } catch (JSONException e) {
                    Log.e("Exception during json parsing", e);
                }
                // Stays null when a JSONException skipped the constructor, so only fully parsed
                // commands are added.
                if (unprotectedCommand != null) {
                    readerUnprotectedCommand.add(unprotectedCommand);
                }
            }
        }
        return readerUnprotectedCommand;
    }

    /**
     * True at the first screen whose type equals TRANSACTION_PROGRESS ignoring case; a missing
     * type defaults to "" and never matches.
     */
    public boolean hasTransactionProgressScreen() {
        if (hasScreens()) {
            JSONArray screens = jsonUtil.getArrayObject(getResultObject(), "screens");
            for (int i = 0; i < screens.length(); i++) {
                try {
                    JSONObject screen = screens.getJSONObject(i);
                    String screenType = jsonUtil.getString(screen, "type", "");
                    if (screenType.equalsIgnoreCase(Screen.Type.TRANSACTION_PROGRESS.name())) {
                        return true;
                    }
                } catch (JSONException e) {
                    Log.e("JsonException when parsing screens list ", e);
                }
            }
        }
        return false;
    }

    /**
     * Null when the lookup gives null or parsing fails.
     */
    @Nullable
    public List<Screen> getUnsolicitedMessageScreens() {
        List<Screen> notificationScreens = null;
        String notificationScreensJsonString = jsonUtil.getString(jsonObject(), "result.notification_screens");
        if (notificationScreensJsonString != null) {
            try {
                notificationScreens = JsonHelperFactory.getParser().parseModelList(notificationScreensJsonString, Screen[].class);
            } catch (JsonParsingException e) {
                Log.e("Exception during json parsing", e);
            }
        }
        return notificationScreens;
    }

    /**
     * Calls the getters each time, so an error reply prints a null action.
     */
    @Override
    public String toString() {
        return "rpcEventEmvServerResponse { " +
                "tx_id: " + getTxId() +
                ", transaction_message_key: " + getTransactionMessageKey() +
                ", action: " + getResultAction() +
                "}";
    }
}
