/*
 * Builds "updateDetails" requests on the "user" endpoint that each change one user setting. Each
 * factory picks a private constructor, which wraps the single key and value in a "settings"
 * object. Replies are read as rpcEventGetDetails.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class rpcActionUpdateDetails extends rpcAction {
    private static final String sCommand = "updateDetails";

    /**
     * Boxing to Boolean makes this resolve to the Object constructor, so the value is stored with
     * setObject.
     */
    public static rpcActionUpdateDetails changeIncludingVat(boolean prompt) {
        return new rpcActionUpdateDetails("include_vat", Boolean.valueOf(prompt));
    }

    /**
     * Resolves to the int constructor; for example, changeCheckoutPreference(3) sends settings
     * {"checkout_preference_id": 3}.
     */
    public static rpcActionUpdateDetails changeCheckoutPreference(int checkoutPreference) {
        return new rpcActionUpdateDetails("checkout_preference_id", checkoutPreference);
    }

    /**
     * There is no String constructor, so a String value also goes through the Object constructor.
     */
    public static rpcActionUpdateDetails changeFeatureSetting(String key, String value) {
        return new rpcActionUpdateDetails(key, value);
    }

    public static rpcActionUpdateDetails changeFeatureSetting(String key, Object value) {
        return new rpcActionUpdateDetails(key, value);
    }

    /**
     * Overloads are chosen by static type: a List passed as Object reaches the Object constructor,
     * while this one wraps the list in a JSONArray.
     */
    public static rpcActionUpdateDetails changeFeatureSetting(String key, List value) {
        return new rpcActionUpdateDetails(key, value);
    }

    private rpcActionUpdateDetails(String key, int value) {
        super(sCommand, "user");

        JSONObject settings = new JSONObject();
        jsonUtil.setInt(settings, key, value);

        addKV("settings", settings);
    }

    private rpcActionUpdateDetails(String key, Object object) {
        super(sCommand, "user");

        JSONObject settings = new JSONObject();
        jsonUtil.setObject(settings, key, object);

        addKV("settings", settings);
    }

    private rpcActionUpdateDetails(String key, List list) {
        super(sCommand, "user");

        JSONObject settings = new JSONObject();
        jsonUtil.setArrayObject(settings, key, new JSONArray(list));

        addKV("settings", settings);
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetDetails.class;
    }
}
