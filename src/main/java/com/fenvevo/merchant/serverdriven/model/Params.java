/*
 * Collects request parameters in a map keyed by lowercase strings. Known keys from Key are stored
 * under their lowercased enum name, so put(Key) and get(Key) meet on the same string.
 * putPropertyByFieldRef and put(Map) accept arbitrary field refs: each ref is upper-cased to try a
 * Key match and is otherwise stored lowercased. PassThroughKey values are read with the same
 * lowercase rule, while get(String) uses the key exactly as given.
 */
package com.fenvevo.merchant.serverdriven.model;

import com.fenvevo.android.logging.Log;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Params implements Serializable {

    private static final String TAG = Params.class.getSimpleName();

    public enum Key {
        // standard keys
        SWITCH_REF,
        SWITCH_VALUE,
        CUSTOMER_MOBILE_PHONE,
        CUSTOMER_EMAIL_ADDRESS,
        PAYMENT_TYPE,
        SIGNATURE,
        TRANSACTION_CODE
    }

    public enum PassThroughKey {
        INSTALLMENTS
    }

    /**
     * A later put with the same lowercase key overwrites the earlier value, and iteration order in
     * getKeys and toString is unordered.
     */
    private Map<String, Object> mParams = new HashMap<>();

    public Params() {

    }

    public Params(Key key, Object value) {
        this();
        put(key, value);
    }

    public void put(Key key, Object value) {
        mParams.put(key.name().toLowerCase(Locale.ROOT), value);
    }

    public void putPropertyByFieldRef(String fieldRef, Object value) {

        // we want to accept both keys - the official and the one defined by the RPC call
        Key key = findMatchingKeyValue(fieldRef.toUpperCase(Locale.ROOT));
        // For example, "Switch_Ref" matches SWITCH_REF and is stored as "switch_ref".
        // "Installments" matches no Key, so it is logged as unknown and stored as "installments",
        // where get(PassThroughKey.INSTALLMENTS) finds it.
        if (key != null) {
            // we know something about the key
            put(key, value);
        }
        else {
            // just put what we have got
            mParams.put(fieldRef.toLowerCase(Locale.ROOT), value);
        }
    }

    public boolean hasKey(Key key) {
        return mParams.containsKey(key.name().toLowerCase(Locale.ROOT));
    }

    public Collection<String> getKeys() {
        return mParams.keySet();
    }

    public Object get(Key key) {
        return mParams.get(key.name().toLowerCase(Locale.ROOT));
    }

    public Object get(PassThroughKey key) {
        return mParams.get(key.name().toLowerCase(Locale.ROOT));
    }

    public Object get(String key) {
        return mParams.get(key);
    }

    public boolean isEmpty() {
        return mParams.isEmpty();
    }

    /**
     * Key.valueOf is case sensitive and throws on unknown names. The exception is caught and
     * logged, and the null result tells the caller there was no match.
     */
    private Key findMatchingKeyValue(String fieldRef) {
        Key key = null;

        try {
            key = Key.valueOf(fieldRef);
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "Unknown key from field mapping: " + fieldRef);
        }

        return key;
    }

    public void put(Map<String, Object> params) {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            putPropertyByFieldRef(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : mParams.entrySet()) {
            // Every entry, including the last, is followed by a comma, for example
            // "{signature:x},".
            sb.append("{").append(entry.getKey()).append(":").append(entry.getValue()).append("},");
        }
        return sb.toString();
    }

    /**
     * The name must already be upper case, because no case conversion happens here: "signature"
     * gives false while "SIGNATURE" gives true. An unknown name is also logged as an error.
     */
    public boolean isKnownKeyParam(String keyName) {
        return (findMatchingKeyValue(keyName) != null);
    }
}
