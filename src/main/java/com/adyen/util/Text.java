package com.adyen.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * String helpers.
 */
public final class Text {

    private Text() {
    }

    /**
     * @return true for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Splits at every separator; empty parts are kept, so "a||c" gives three parts.
     */
    public static List<String> split(String s, char separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /**
     * Reads "key=value" pairs separated by separator, in order. A pair without '=' gets the value
     * "". With urlDecode the values are URL-decoded (UTF-8); keys are taken as they are.
     */
    public static Map<String, String> splitToMap(String s, String separator, boolean urlDecode) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (isEmpty(s)) {
            return map;
        }
        int from = 0;
        while (from <= s.length()) {
            int end = s.indexOf(separator, from);
            if (end < 0) {
                end = s.length();
            }
            String pair = s.substring(from, end);
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                if (urlDecode) {
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
                map.put(key, value);
            }
            from = end + separator.length();
        }
        return map;
    }
}
