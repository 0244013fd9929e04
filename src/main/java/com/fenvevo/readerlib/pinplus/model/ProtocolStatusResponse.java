package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.readerlib.pinplus.util.Utils;

/**
 * A response message indicating the success of a command sent to
 * the pin+.
 */
public class ProtocolStatusResponse extends BaseMessage {

    private static final int POSITION_MODULE_ID = 4;
    private static final int POSITION_COMMAND_ID = 5;
    private static final int POSITION_PROTOCOL_STATUS_BYTE_1 = 6;
    private static final int POSITION_PROTOCOL_STATUS_BYTE_2 = 7;
    private static final int MODULE_ID_PROTOCOL_STATUS = 0x80;
    private static final int COMMAND_ID_PROTOCOL_STATUS = 0x01;

    public static final int STATUS_BYTE_OK = 0x00;
    public static final int STATUS_BYTE_BAD_MSG_1 = 0xff;
    public static final int STATUS_BYTE_BAD_MSG_2 = 0xf8;

    private ResponseStatus mResponseStatus;

    public ProtocolStatusResponse(final byte[] bytes) {
        // super uses hasFrame true, so bytes must be framed. STX, length, ETX and CRC16 are
        // validated before the checks here. Indices 4 to 7 are framed offsets: module ID, command
        // ID and two status bytes.
        super(bytes);

        // The super constructor already parsed the header.
        // The "ProtocolStatusResponse" message has a different format in the
        // payload part and thus requires different parsing than a
        // usual response message. This is implemented in this constructor.

        boolean isProtocolStatusRespone = Utils.unsignedByte(bytes[POSITION_MODULE_ID]) == MODULE_ID_PROTOCOL_STATUS
                && Utils.unsignedByte(bytes[POSITION_COMMAND_ID]) == COMMAND_ID_PROTOCOL_STATUS;

        if (!isProtocolStatusRespone) {
            // This is an Error, not PinPlusParseErrorException, so handlers for that exception do
            // not catch it.
            throw new ExceptionInInitializerError("Not a protocol status response: " + bytes[POSITION_MODULE_ID]);
        }

        // 0x00 0x00 and 0xFF 0xF8 are the ACK_STATUS and NACK_STATUS pairs. Any other pair throws.
        if (Utils.unsignedByte(bytes[POSITION_PROTOCOL_STATUS_BYTE_1]) == STATUS_BYTE_OK
                && Utils.unsignedByte(bytes[POSITION_PROTOCOL_STATUS_BYTE_2]) == STATUS_BYTE_OK) {
            mResponseStatus = ResponseStatus.OK;
        } else if (Utils.unsignedByte(bytes[POSITION_PROTOCOL_STATUS_BYTE_1]) == STATUS_BYTE_BAD_MSG_1
                && Utils.unsignedByte(bytes[POSITION_PROTOCOL_STATUS_BYTE_2]) == STATUS_BYTE_BAD_MSG_2) {
            mResponseStatus = ResponseStatus.BADMSG;
        } else {
            throw new ExceptionInInitializerError("Unknown Status");
        }
    }

    public ResponseStatus getResponseStatus() {
        return mResponseStatus;
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.mResponseStatus = responseStatus;
    }

    @Override
    public String toString() {
        return "ProtocolStatusResponse{" +
                "mResponseStatus=" + mResponseStatus +
                '}';
    }

    public enum ResponseStatus {
        OK, BADMSG
    }
}
