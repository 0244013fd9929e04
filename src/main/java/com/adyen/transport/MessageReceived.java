package com.adyen.transport;

import com.adyen.transport.message.AbstractMessage;

/**
 * Told about the messages of one connection id, and when the link closes.
 */
public interface MessageReceived {

    void received(MessageHandler handler, AbstractMessage message);

    void connectionClosed(String reason);
}
