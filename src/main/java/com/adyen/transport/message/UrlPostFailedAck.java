/*
 * Acknowledges a UrlPostFailed with a one-byte status, which is the whole serialized content.
 * Received acks are created reflectively by AbstractMessage.readMessage with status unset, and
 * parseContent fills it in. Unlike the other ack types here, this class has no getter, so a parsed
 * status stays inside the instance.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

/**
 * Acknowledgement to the sender of a UrlPostFailed.
 * <p>
 * <b>Use in both client to server communication</b>
 */
public class UrlPostFailedAck extends AbstractMessage {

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

    public UrlPostFailedAck(MessageType messageType, Byte connectionId, Status status) {
        super(messageType, true);

        setConnectionId(connectionId);
        this.status = status;
    }

    public UrlPostFailedAck(MessageType messageType, boolean localInitiated) {
        super(messageType, localInitiated);
    }

    @Override
    protected byte[] getContent() throws IOException {
        return new byte[] { status.code };
    }

    @Override
    protected void parseContent(byte[] content) throws IOException, ParseException {
        // Empty or multi-byte content is rejected before the lookup, so content[0] below is always
        // in range.
        if (content.length != 1) {
            throw new ParseException("Expected only 1 byte, not " + content.length, 0);
        }
        for (Status status : Status.values()) {
            if (status.code == content[0]) {
                this.status = status;
                return;
            }
        }
        throw new ParseException("Unmapped status received " + content[0], 0);
    }
}
