/*
 * Replies to a UrlPostSetup with one status byte, 1, 2 or 3, which maps to a Status. Outgoing acks
 * always use the urlPostSetupAck type and take the connection id from the constructor. Incoming
 * acks arrive through AbstractMessage.readMessage via the two-argument constructor and get their
 * status from parseContent.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

/**
 * Acknowledgement to a UrlPostSetup.
 * <p>
 * <b>Use in client to server communication, and back</b>
 */
public class UrlPostSetupAck extends AbstractMessage {

    public enum Status {

        Online_Url_Accepted((byte) 1),
        Offline((byte) 2),
        Failed((byte) 3);

        byte code;

        private Status(byte code) {
            this.code = code;
        }

    }

    private Status status;

    public UrlPostSetupAck(Byte connectionId, Status status) {
        super(MessageType.urlPostSetupAck, true);

        setConnectionId(connectionId);
        this.status = status;
    }

    public UrlPostSetupAck(MessageType messageType, boolean localInitiated) {
        super(messageType, localInitiated);
    }

    @Override
    protected byte[] getContent() throws IOException {
        // The status must be set before serialize runs, since its code is read directly.
        return new byte[] { status.code };
    }

    @Override
    protected void parseContent(byte[] content) throws IOException, ParseException {
        if (content.length != 1) {
            throw new ParseException("Expected only 1 byte, not " + content.length, 0);
        }
        // Codes 1 to 3 map to the three statuses in declaration order; any other byte, such as 0,
        // raises ParseException.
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
