package com.fenvevo.merchant.jsonRpcUtilities;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.R;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe access to JSON values. Getters take dotted paths such as "result.reader.requests";
 * a null object, a missing step or a JSON null gives the default.
 */
public final class jsonUtil {

    private jsonUtil() {
    }

    public static Object getObject(JSONObject o, String path) {
        Object value = o;
        for (String key : path.split("\\.")) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(key);
        }
        return value == JSONObject.NULL ? null : value;
    }

    public static String getString(JSONObject o, String path) {
        return getString(o, path, null);
    }

    /**
     * Values that are not strings come back as their JSON text.
     */
    public static String getString(JSONObject o, String path, String defaultValue) {
        Object value = getObject(o, path);
        return value != null ? value.toString() : defaultValue;
    }

    public static Integer getInt(JSONObject o, String path) {
        return getInt(o, path, 0);
    }

    public static int getInt(JSONObject o, String path, int defaultValue) {
        Object value = getObject(o, path);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value != null ? (int) Double.parseDouble(value.toString()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Double getDouble(JSONObject o, String path, double defaultValue) {
        Object value = getObject(o, path);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value != null ? Double.parseDouble(value.toString()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBool(JSONObject o, String path) {
        Object value = getObject(o, path);
        return Boolean.TRUE.equals(value) || (value instanceof String && Boolean.parseBoolean((String) value));
    }

    public static JSONObject getJSONObject(JSONObject o, String path) {
        Object value = getObject(o, path);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * An empty array when the value is missing or no array.
     */
    public static JSONArray getArrayObject(JSONObject o, String path) {
        Object value = getObject(o, path);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    public static Object getObjectFrom(JSONArray a, int index) {
        return a != null ? a.opt(index) : null;
    }

    /**
     * The value stored under the key itself, no path.
     */
    public static Object getRawObject(JSONObject o, String key) {
        return o != null ? o.opt(key) : null;
    }

    public static void setObject(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            // NaN and infinite numbers are not valid JSON and are left out
        }
    }

    public static void setString(JSONObject o, String key, String value) {
        setObject(o, key, value);
    }

    public static void setInt(JSONObject o, String key, int value) {
        setObject(o, key, value);
    }

    public static void setBool(JSONObject o, String key, boolean value) {
        setObject(o, key, value);
    }

    public static void setArrayObject(JSONObject o, String key, JSONArray value) {
        setObject(o, key, value);
    }

    /**
     * Text to show the user for an error event, or null when the event holds no error.
     */
    public static String getEventError(rpcEvent event) {
        if (event == null || !event.isError()) {
            return null;
        }
        return event.isIOError() ? CoreState.Instance().getContext().getString(R.string.error_io) : event.getErrorLongMessage();
    }

    /**
     * Lower-case hex of the SHA-256 digest of the UTF-8 bytes.
     */
    public static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
