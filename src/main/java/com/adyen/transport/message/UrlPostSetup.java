/*
 * Opens a URL post by sending the target URL, the declared content length and any extra headers as
 * one UTF-8 form-encoded string. getContent puts url and length into the header map under the
 * reserved keys #url and #cl and passes the map to encodeForm. parseContent runs decodeForm and
 * removes those two keys again, leaving only the remaining headers. A received message must
 * contain #url, while #cl is optional.
 */
package com.adyen.transport.message;

import com.adyen.util.Text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Start a UrlPost to a url with headers and a content length.
 * <p>
 * <b>Use in client to server communication</b>
 */
public class UrlPostSetup extends AbstractMessage {

    private String url = null;
    private Map<String, String> headers = null;
    /**
     * -1 means the length was never given, and it stays -1 after parsing when #cl is absent.
     */
    private int contentLength = -1;

    public UrlPostSetup(MessageType messageType, boolean localInitiated) {
        super(messageType, localInitiated);

    }

    public UrlPostSetup(String url, Map<String, String> headers, int contentLength) {
        super(MessageType.urlPostSetup, true);
        this.url = url;
        this.headers = headers;
        this.contentLength = contentLength;
    }

    @Override
    protected byte[] getContent() throws IOException {
        Map<String, String> allHeaders = new HashMap<String, String>();

        // The reserved keys go in first, so a caller header also named #url or #cl replaces them
        // through putAll.
        allHeaders.put("#url", url);
        allHeaders.put("#cl", String.valueOf(contentLength));
        if (headers != null) {
            allHeaders.putAll(headers);
        }

        return encodeForm(allHeaders);
    }

    @Override
    protected void parseContent(byte[] content) throws IOException, ParseException {

        Map<String, String> parameters = decodeForm(content);

        // The copy means the removals below act on this map, not on the one returned by
        // decodeForm.
        headers = new HashMap<String, String>(parameters);

        if (headers.containsKey("#url")) {
            url = headers.remove("#url");
        } else {
            throw new ParseException("No url provided", 0);
        }
        if (headers.containsKey("#cl")) {
            try {
                String parseContentLength = headers.remove("#cl");
                // A non-numeric value such as 12a raises NumberFormatException, which is rethrown
                // as ParseException.
                contentLength = Integer.parseInt(parseContentLength);
            } catch (NumberFormatException e) {
                throw new ParseException("Failed to parse ContentLength " + e.getMessage(), 0);
            }
        }

    }

    /**
     * Encode a form as application/x-www-form-urlencoded
     * 
     * @param form
     *            the form to encode, containing key value pairs
     * @return the encoded form
     */
    public static final byte[] encodeForm(final Map<String, String> form) {
        if (form == null) {
            return null;
        }

        try {
            final List<String> pairs = new ArrayList<String>();

            for (Map.Entry<String, String> entry : form.entrySet()) {
                final String key = entry.getKey();
                String value = entry.getValue();

                if (value == null) {
                    value = "";
                }
                // Only the value is URL-encoded and keys are written as they are; a null value
                // becomes empty, so {x=null} encodes as x=.
                value = URLEncoder.encode(value, "UTF8");
                pairs.add(key + "=" + value);
            }
            return Text.join(pairs, "&").getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            // A null return here makes serialize send empty content.
            return null;
        }
    }

    /**
     * Inverse of encodeForm: reads the bytes as UTF-8 and splits the pairs on &, leaving key and
     * value handling to Text.splitToMap.
     */
    public static final Map<String, String> decodeForm(byte[] content) throws ParseException {
        String data = null;
        try {
            data = new String(content, "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new ParseException("UTF8 is not installed", 0);
        }
        Map<String, String> parameters = Text.splitToMap(data, "&", true);
        return parameters;

    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getContentLength() {
        return contentLength;
    }
}
