package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

/**
 * Special message that notifies the other side if the UrlPost has failed and
 * should be closed.
 * <p>
 * <b>Use in both client to server communication</b>
 */
public class UrlPostFailed extends AbstractMessage {

    private String message;

    public UrlPostFailed(MessageType messageType, Byte connectionId, String message) {
        super(messageType, true);

        setConnectionId(connectionId);
        this.message = message;

    }

    public UrlPostFailed(MessageType messageType, boolean localInitiated) {
        super(messageType, localInitiated);
    }

    @Override
    protected byte[] getContent() throws IOException {
        // A null message goes out as empty content, and parseContent leaves message null for empty
        // content, so null survives the round trip. An empty string also comes back as null.
        return message != null ? message.getBytes("UTF8") : null;
    }

    @Override
    protected void parseContent(byte[] content) throws IOException, ParseException {
        if (content.length > 0) {
            message = new String(content, "UTF8");
        }
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "UrlPostFailed [MessageType=" + getMessageType().name() + ", connectionId=" + getConnectionId() + ", message="
                + message + "]";
    }

}
