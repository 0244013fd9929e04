package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

/**
 * Send or receive chunked data. Can be used for both Request and Response data.
 * <p>
 * <b> Use in both client to server communication</b>
 * 
 */
public class UrlPostData extends AbstractMessage {

    private byte[] data;

    public UrlPostData(MessageType messageType, Byte connectionId, byte[] data) {
        super(messageType, true);

        setConnectionId(connectionId);
        // Copied so later changes to the caller's array do not alter the chunk. data must not be
        // null.
        this.data = data.clone();
    }

    public UrlPostData(MessageType messageType, boolean localInitiated) {
        super(messageType, localInitiated);
    }

    @Override
    protected byte[] getContent() throws IOException {
        return data;
    }

    @Override
    protected void parseContent(byte[] content) throws IOException, ParseException {
        // Content may be empty and is kept as given; getData returns this same array.
        data = content;
    }

    public byte[] getData() {
        return data;
    }
}
