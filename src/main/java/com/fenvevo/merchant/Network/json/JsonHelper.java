/*
 * Parsing contract for the network layer: JSON text or a JSONObject goes in, and model objects,
 * lists or an RpcResult come out. Any failure surfaces as JsonParsingException, and toJsonString
 * goes the other way.
 */
package com.fenvevo.merchant.Network.json;

import com.fenvevo.merchant.serverdriven.model.RpcResult;

import java.util.List;

import org.json.JSONObject;

/**
 * Turns JSON text into model objects and back.
 */
public interface JsonHelper {

    RpcResult parseResult(String json) throws JsonParsingException;

    <T> T parseModel(String json, Class<T> classOfT) throws JsonParsingException;

    <T> List<T> parseModelList(String json, Class<T[]> arrayClass) throws JsonParsingException;

    <T> T parse(JSONObject json, Class<T> classOfT) throws JsonParsingException;

    String toJsonString(Object json) throws JsonParsingException;
}
