/*
 * Carries a one-byte status that acknowledges a UrlPostData chunk; that byte is the whole message
 * content. Locally built acks get their connection id and status from the constructor. Received
 * acks are created by AbstractMessage.readMessage through the (MessageType, boolean) constructor.
 * That leaves status null until parseContent maps the single content byte back to a Status.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

/**
 * Acknowledgement to the sender of the UrlPostData chunk, used for responding to both a Request and a Response.
 * <b>Use in both client to server communication</b>
 * 
 */
public class UrlPostDataAck extends AbstractMessage {

    public enum Status {
        Ok((byte) 1),
        Closed((byte) 2),
        Final((byte) 3);

        byte code;

        private Status(byte code) {
            this.code = code;
        }

    }

    private Status status;

    public UrlPostDataAck(MessageType messageType, Byte connectionId, Status status) {
        super(messageType, true);

        setConnectionId(connectionId);
        this.status = status;
    }

    public UrlPostDataAck(MessageType messageType, boolean localInitiated) {
        super(messageType, localInitiated);
    }

    @Override
    protected byte[] getContent() throws IOException {
        // The status must be set before serialize runs, because its code is read directly.
        return new byte[] { status.code };
    }

    @Override
    protected void parseContent(byte[] content) throws IOException, ParseException {
        if (content.length != 1) {
            throw new ParseException("Expected only 1 byte, not " + content.length, 0);
        }
        // The codes are matched one by one, so byte 2 yields Closed, while a byte such as 0 or 4
        // falls through to the ParseException.
        for (Status status : Status.values()) {
            if (status.code == content[0]) {
                this.status = status;
                return;
            }
        }
        throw new ParseException("Unmapped status received " + content[0], 0);
    }

    public Status getStatus() {
        return status;
    }

}
