package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewUtils {
    private WebViewUtils() {
    }

    /**
     * Headers for pages the server shows in a web view: the user's language and the app.
     */
    public static Map<String, String> getSumUpHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", Locale.getDefault().toString().replace('_', '-'));
        headers.put("X-App-Id", CoreState.Instance().getId(true));
        return headers;
    }
}
