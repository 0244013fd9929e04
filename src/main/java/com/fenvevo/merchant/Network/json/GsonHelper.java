/*
 * Converts between JSON text and model objects using one Gson instance built in the constructor.
 * That instance maps camelCase Java fields to snake_case JSON keys and has
 * LowercaseEnumTypeAdapterFactory registered. Every public method rejects null input with
 * GsonParsingNullException. That error, or any Gson failure, is wrapped in a JsonParsingException
 * with the same message, so callers handle a single checked type.
 */
package com.fenvevo.merchant.Network.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvevo.merchant.serverdriven.model.RpcResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GsonHelper implements JsonHelper {

    // local variables
    private final Gson mGson;

    GsonHelper() {
        GsonBuilder gsonBuilder = new GsonBuilder();

        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gsonBuilder.registerTypeAdapterFactory(new LowercaseEnumTypeAdapterFactory());

        mGson = gsonBuilder.create();
    }

    @Override
    public RpcResult parseResult(String json) throws JsonParsingException {
        try {
            if (json == null) {
                throw new GsonParsingNullException();
            }

            // Gson returns null for an empty string, so empty input yields null here rather than
            // an exception.
            return mGson.fromJson(json, RpcResult.class);
        }
        catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public <T> T parseModel(String json, Class<T> classOfT) throws JsonParsingException {
        try {
            if (json == null) {
                throw new GsonParsingNullException();
            }

            return mGson.fromJson(json, classOfT);
        }
        catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public <T> List<T> parseModelList(String json, Class<T[]> arrayClass) throws JsonParsingException {
        try {
            if (json == null) {
                throw new GsonParsingNullException();
            }

            // The list is fixed-size and backed by the parsed array, so add and remove throw
            // UnsupportedOperationException. If Gson returns null for empty input, Arrays.asList
            // throws, and that surfaces as JsonParsingException.
            return Arrays.asList(mGson.fromJson(json, arrayClass));
        }
        catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public <T> T parse(JSONObject json, Class<T> classOfT) throws JsonParsingException {
        try {
            if (json == null) {
                throw new GsonParsingNullException();
            }

            // The org.json object is written back to text so Gson applies the same naming policy
            // as for string input.
            return mGson.fromJson(json.toString(), classOfT);
        }
        catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public String toJsonString(Object json) throws JsonParsingException {
        try {
            if (json == null) {
                throw new GsonParsingNullException();
            }
            return mGson.toJson(json);
        }
        catch (Exception e){
            throw new JsonParsingException(e.getMessage(), e);
        }

    }
}
