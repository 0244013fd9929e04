/*
 * Holds one url-post request handed to a local consumer: the URL, the headers with lower-cased
 * names, the declared content length, and the two streams through which the consumer reads the
 * request body and writes its reply. The streams are set after construction, so their getters
 * return null until setInput and setOutput run.
 */
package com.adyen.transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UrlPostContainer {

    /**
     * Names are lowered with Locale.ROOT, so the result does not depend on the device language.
     * For example, Content-Type and content-type become one key, and the later one in the map's
     * iteration order wins.
     */
    public UrlPostContainer(String theurl, Map<String, String> theheaders, int contentLength) {
        url = theurl;
        headers = new HashMap<String, String>();
        for (Map.Entry<String, String> header : theheaders.entrySet()) {
            headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
        }
        this.contentLength = contentLength;
    }

    private String url = null;
    private Map<String, String> headers = null;
    private InputStream input;
    private OutputStream output;
    private int contentLength = -1;

    public String getUrl() {
        return url;
    }

    /** Header names are lower case. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getContentLength() {
        return contentLength;
    }

    /** The request body as the device sends it. */
    public InputStream getInput() {
        return input;
    }

    /** The reply, sent back to the device. */
    public OutputStream getOutput() {
        return output;
    }

    public void setInput(InputStream in) {
        input = in;
    }

    public void setOutput(OutputStream out) {
        output = out;
    }
}
