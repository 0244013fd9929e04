package com.fenvevo.merchant.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.Utils;

import java.io.Serializable;

public class ApiUtils {
    /**
     * Put the given parameterNames in a Bundle according to their type.
     * The type needs to be one of the known ones in here.
     *
     * @param target    Bundle to put the data in
     * @param parameter A known parameter
     * @param value     and an object corresponding to its type
     */
    static void putParameter(final Bundle target, final ApiParameter parameter, final Object value) {
        // Only the four declared types are handled. A String that converts to null or a Double
        // that converts to NaN is skipped. Serializable and Boolean values are cast directly (a String
        // Boolean value is parsed), so a value of any other class throws ClassCastException.
        final Class<?> type = parameter.getType();

        if (type == String.class) {
            final String v = Utils.getString(value);
            if (v != null) {
                target.putString(parameter.canonicalName(), v);
            }
        } else if (type == Double.class) {
            final double v = Utils.getDouble(value);
            if (!Double.isNaN(v)) {
                target.putDouble(parameter.canonicalName(), v);
            }
        } else if (type == Serializable.class) {
            target.putSerializable(parameter.canonicalName(), (Serializable)value);
        } else if (type == Boolean.class) {
            target.putBoolean(parameter.canonicalName(),
                    value instanceof String ? Boolean.parseBoolean((String)value) : (Boolean)value);
        }
    }

    /**
     * Move known arguments from the passed Bundle to a common Bundle
     * see {@link ApiParameter} for the format.
     *
     * @param in the original data
     * @return a Bundle containing properly name parameters
     */
    static Bundle getNormalisedParameters(final Bundle in) {
        // A null Bundle throws IllegalArgumentException.
        if (in == null) {
            throw new IllegalArgumentException("No parameters passed");
        }

        final Bundle out = new Bundle();

        // Each parameter takes the first non-null key that matches it and is written under its
        // canonical name. When aliases collide, such as "amount" and "productAmount", keySet order
        // decides which value is kept. Unknown keys are dropped.
        for (final ApiParameter known : ApiParameter.values()) {
            for (final String key : in.keySet()) {
                final Object value = in.get(key);
                if (value == null) {
                    continue;
                }
                if (known.nameMatches(key)) {
                    putParameter(out, known, value);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Pull out all the parameters from the caller's intent
     * @param intent the request
     * @param requestId the API request type
     * @return the original parameters
     */
    static Bundle getParametersFromIntent(Intent intent, final String requestId) {
        Bundle bundle = null;
        // An unknown requestId returns null, which getNormalisedParameters then rejects.
        switch (requestId) {
            case "callback_activity":
            case "activity_for_result":
                bundle = intent.getExtras();
                break;
            case "callback_url":
                // Load the parameterNames from the URI query string.
                bundle = new Bundle();
                // Query values are always strings, and a repeated key keeps only its first value.
                for (final String key : Utils.getUriQueryParameterNames(intent.getData())) {
                    bundle.putString(key, intent.getData().getQueryParameter(key));
                }
                break;
        }
        return bundle;
    }

    static boolean isCallbackActivityValid(final Context context, final String value) {
        // Valid only if an installed activity resolves an intent that uses this string as its
        // action.
        return value != null && new Intent(value).resolveActivity(context.getPackageManager()) != null;
    }

    static boolean isCallbackURLValid(final Context context, final String value) {
        // Null or empty is rejected; otherwise some activity must handle ACTION_VIEW for this URI.
        return !TextUtils.isEmpty(value)
                && new Intent(Intent.ACTION_VIEW, Uri.parse(value)).resolveActivity(context.getPackageManager()) != null;
    }

    static void reportApiVersion(EventTracker tracker, Uri data, String prefix) {
        // Plain prefix matching on the whole URI string. The event label is prefix plus "-1.0" or
        // "-old"; any other scheme is only logged and sends no event.
        if (data.toString().startsWith("sumupmerchant://pay/1.0")) {
            sendApiVersionEvent(tracker, prefix + "-1.0");
        } else if (data.toString().startsWith("sumup://")
                || data.toString().startsWith("https://")) {
            sendApiVersionEvent(tracker, prefix + "-old");
        } else {
            Log.e("Unknown API version in " + data);
        }
    }

    private static void sendApiVersionEvent(EventTracker tracker, String version) {
        tracker.event("affiliate", "api_version", version);
    }
}
