package com.adyen.transport.message;

/**
 * The MessageType identifies each type of message between the client and server
 * 
 * This type defines the code used in the protocol and the class of the actual
 * message
 */
public enum MessageType {

    /**
     * The number is the wire code from getCode, so it must be unique and fit in one byte. Each
     * request has an odd code and its acknowledgement the next even one.
     */
    pingRequest(1, PingRequest.class),
    pingResponse(2, PingResponse.class),

    urlPostSetup(3, UrlPostSetup.class),
    urlPostSetupAck(4, UrlPostSetupAck.class),

    // Request
    urlPostRequestData(5, UrlPostData.class),
    urlPostRequestDataAck(6, UrlPostDataAck.class),
    /**
     * Several types share one class, and the class learns its type through the (MessageType,
     * boolean) constructor.
     */
    urlPostRequestFinData(7, UrlPostData.class),
    urlPostRequestFinDataAck(8, UrlPostDataAck.class),

    // Response
    urlPostResponseData(9, UrlPostData.class),
    urlPostResponseDataAck(10, UrlPostDataAck.class),
    urlPostResponseFinData(11, UrlPostData.class),
    urlPostResponseFinDataAck(12, UrlPostDataAck.class),

    // Failed
    urlPostClientFailed(13, UrlPostFailed.class),
    urlPostClientFailedAck(14, UrlPostFailedAck.class),
    urlPostServerFailed(15, UrlPostFailed.class),
    urlPostServerFailedAck(16, UrlPostFailedAck.class);

    private Class<? extends AbstractMessage> messageClass;

    private int code;

    private MessageType(int code, Class<? extends AbstractMessage> msgClass) {
        this.code = code;
        this.messageClass = msgClass;
    }

    public byte getCode() {
        return (byte) code;
    }

    public Class<? extends AbstractMessage> getMessageClass() {
        return messageClass;
    }

    /**
     * Parse the messageType from a code
     * 
     * @param code
     *            the code value
     * @return the MessageType that is identified by the code, NULL if unknown
     *         code
     */
    public static MessageType fromCode(int code) {
        // Linear scan. Returns null for an unknown code, which readMessage turns into a
        // ParseException.
        for (MessageType type : MessageType.values()) {
            if (code == type.code) {
                return type;
            }
        }
        return null;
    }

}
