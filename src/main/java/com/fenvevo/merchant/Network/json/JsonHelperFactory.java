/*
 * Hands out one shared GsonHelper, created when the class loads, as the app's JsonHelper.
 */
package com.fenvevo.merchant.Network.json;

public final class JsonHelperFactory {

    private static final JsonHelper sParser = new GsonHelper();

    private JsonHelperFactory() {
    }

    public static JsonHelper getParser() {
        return sParser;
    }
}
