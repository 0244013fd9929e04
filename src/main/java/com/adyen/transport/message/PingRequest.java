package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

/**
 * PingRequest is a simple message to determine if a connection is still
 * available to the server (or the client).
 * <p>
 * <b> Use in both client to server and server to client communication</b>
 * 
 */
public class PingRequest extends AbstractMessage {

    private static final byte[] versionBytes = { 0, 1 };

    /**
     * No connection id is set here, so setConnectionId must be called before serialize.
     */
    public PingRequest() {
        super(MessageType.pingRequest, true);
    }

    public PingRequest(MessageType messageType, boolean localInitiated) {
        super(messageType, localInitiated);
    }

    @Override
    protected byte[] getContent() throws IOException {
        return versionBytes;
    }

    @Override
    protected void parseContent(byte[] content) throws IOException, ParseException {
        // Content must be exactly the two version bytes; empty or longer content is rejected.
        if (!Arrays.equals(content, versionBytes)) {
            throw new ParseException("Invalid content/version mismatch", 0);
        }
    }
}
