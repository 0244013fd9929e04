package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

/**
 * PingResponse is the response for a PingRequest.
 * <p>
 * <b>Use in both client to server and server to client communication</b>
 * 
 */
public class PingResponse extends AbstractMessage {

    private static final byte[] versionBytes = { 0, 1 };

    /**
     * Takes the connection id directly, so the response can be serialized without another setter
     * call.
     */
    public PingResponse(Byte connectionId) {
        super(MessageType.pingResponse, true);
        setConnectionId(connectionId);
    }

    public PingResponse(MessageType messageType, boolean localInitiated) {
        super(messageType, localInitiated);
    }

    @Override
    protected byte[] getContent() throws IOException {
        return versionBytes;
    }

    @Override
    protected void parseContent(byte[] content) throws IOException, ParseException {

        // Any other content, including empty, counts as a version mismatch, and the content is put
        // into the error as text.
        if (!Arrays.equals(content, versionBytes)) {
            throw new ParseException("Invalid content/version mismatch " + new String(content), 0);
        }
    }
}
