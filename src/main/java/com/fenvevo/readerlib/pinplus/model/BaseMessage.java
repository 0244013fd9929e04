package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.CRC16;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * General notes on the protocol:
 * - The general maximum message length is 2048 Byte.
 * - All length parameters indicate the length in bytes.
 * - The CRC16 included in each message is calculated over the message bytes following the STX byte,
 * up to and including the last byte of the payload (and MAC for protected messages).
 */
@SuppressWarnings("unused")
public class BaseMessage {

    public static final int CRC16_LENGTH = 2;

    public static final int ACK_STATUS = 0x0000;
    /**
     * NACK_STATUS is the status bytes 0xFF 0xF8 read big-endian: 255 * 256 + 248 = 65528 = 0xFFF8.
     * These are the same bytes as the BADMSG pair in ProtocolStatusResponse.
     */
    public static final int NACK_STATUS = 0xFFF8;

    // res[0] - STX -> Start of Text
    public static final byte STX = 0x02;
    public static final int STX_LENGTH = 1;
    // res[1] - MSB of LENGTH_SIZE
    // res[2] - LSB of LENGTH_SIZE
    public static final int HEADER_LENGTH = 3;
    // res[3] - SQN -> Sequence Number for the message
    public static final int SEQUENCE_NUMBER_LENGTH = 1;
    public static final String DEFAULT_SEQUENCE_NUMBER = "FF";
    // res[4] - Module ID
    public static final int MODULE_ID_LENGTH = 1;
    // res[5] - Command ID
    public static final int COMMAND_ID_LENGTH = 1;
    // res[4] - Crypto header (protected messages)
    public static final int CRYPTO_HEADER_LENGTH = 1;
    public static final int MAC_LENGTH = 4;
    // res[LENGTH_SIZE+4] - CRC16
    //                      MSB and LSB (2 Byte)
    public static final int MAX_MSG_LENGTH = 2048;
    // res[LENGTH_SIZE+6] - ETX -> End of text
    public static final byte ETX = 0x03;
    public static final int ETX_LENGTH = 1;
    private static final int COMMAND_ID_INVALID = 0;
    private static final int MODULE_ID_GENERAL_ERROR = 0x80;
    private static final int MODULE_ID_UNSOLICITED_MESSAGE = 0x81;
    // fields specific to each message response format.
    private final byte[] mPayload;
    private final byte[] mBytes;
    private final boolean mIsProtectedMessage;
    /**
     * payload length as stated in the header
     */
    private int mLength;
    private int mSequenceNumber;
    private int mModuleId;
    private int mCommandId;
    private CRC16 mCRC16;
    private int mProtocolStatus;
    private int mCommandStatus;
    private int mRandomServerNumber;

    /**
     * Input must already carry STX, length, CRC16 and ETX.
     */
    protected BaseMessage(final byte[] bytes) {
        this(bytes, true);
    }

    /**
     * Validation runs in this order: STX, then length and ETX, then CRC16. Any failure throws
     * PinPlusParseErrorException, so no instance exists with a bad frame. A CRC failure also
     * discards the fields already parsed.
     */
    public BaseMessage(final byte[] bytes, boolean hasFrame) {
        if (bytes == null || bytes.length == 0) {
            throw new PinPlusParseErrorException("Empty message");
        }

        int cryptoHeaderLength = 0;
        int macLength = 0;

        // Protection is detected on the raw input before any frame is added. hasFrame tells the
        // check which layout to expect.
        mIsProtectedMessage = Utils.isProtected(bytes, hasFrame);

        if (mIsProtectedMessage) {
            cryptoHeaderLength = CRYPTO_HEADER_LENGTH;
            macLength = MAC_LENGTH;
        }

        byte[] frameBytes;
        if (hasFrame) {
            frameBytes = bytes;
        } else {
            // Add frame to unprotected message
            frameBytes = Utils.addFrame(bytes);
        }

        // mBytes always holds the framed form, even when the input was unframed.
        mBytes = frameBytes;


        // STX is checked first so the length bytes are only read from something that starts like a
        // frame.
        if (!checkSTX(frameBytes)) {
            throw new PinPlusParseErrorException("No STX found.");
        }

        // Let's check how much bytes are in the message.
        mLength = Utils.getPayloadLengthForFramedMessageFromHeader(frameBytes);

        // checkLengthAndETX throws on its own when the header length points past the array end.
        // Bytes after ETX are accepted.
        if (!checkLengthAndETX(frameBytes, mLength, mIsProtectedMessage)) {
            throw new PinPlusParseErrorException("Length mismatch. Expected ETX at : " + (HEADER_LENGTH + SEQUENCE_NUMBER_LENGTH
                    + cryptoHeaderLength + mLength + macLength + CRC16_LENGTH));
        }

        mSequenceNumber = Utils.unsignedByte(frameBytes[3]);

        // For protected messages byte 4 is the crypto header. Module and command IDs stay 0, so
        // every ID-based check below returns false.
        if (mIsProtectedMessage) {
            mRandomServerNumber = Utils.unsignedByte(frameBytes[4]);
        } else {
            // Same position for moduleId and Command Id
            mModuleId = Utils.unsignedByte(frameBytes[4]);
            mCommandId = Utils.unsignedByte(frameBytes[5]);
        }

        mPayload = new byte[mLength];
        // The copy starts right after the sequence number and, for protected messages, the crypto
        // header. For unprotected messages payload[0] is
        // the module ID and payload[1] the command ID, so the status sits in payload[2..3].
        System.arraycopy(frameBytes, HEADER_LENGTH + SEQUENCE_NUMBER_LENGTH + cryptoHeaderLength, mPayload, 0, mLength);

        if (isProtocolStatusResponse()) {
            // Both bytes are read big-endian, e.g. 0x00 0x00 gives ACK_STATUS. mCommandStatus
            // stays 0 for protocol status responses and for payloads of three bytes or fewer.
            mProtocolStatus = Utils.unsignedByte(mPayload[2]) * 256 + Utils.unsignedByte(mPayload[3]);
        } else if (mPayload.length > 3) {
            mCommandStatus = Utils.unsignedByte(mPayload[2]) * 256 + Utils.unsignedByte(mPayload[3]);
        }

        // Calculate CRC16
        mCRC16 = new CRC16();
        // Offset 1 skips STX, and 3 covers the two length bytes plus SQN. Example: an unprotected
        // 4-byte payload is covered by indices 1 to 7, which is 7 bytes.
        mCRC16.update(frameBytes, 1, 3 + cryptoHeaderLength + mLength + macLength);

        // Check CRC16
        if (!checkCRC(mCRC16.getValue(), frameBytes, mLength, mIsProtectedMessage)) {
            throw new PinPlusParseErrorException("CRC16 mismatch");
        }

    }

    public byte[] getBytes() {
        return mBytes;
    }

    /**
     * Check ETX marker at end of message, uses length of message as pointer
     *
     * @param message byte array the ETX has to be in
     * @param payloadLength  length if the message as stated in the header
     * @param isProtected protected version of message
     * @return false if ETX is at an unexpected position
     */
    public static boolean checkLengthAndETX(byte[] message, int payloadLength, boolean isProtected) {
        int expectedETXpos;
        if (isProtected) {
            // Example: an unprotected 4-byte payload puts ETX at 3 + 1 + 4 + 2 = 10, so the frame
            // is 11 bytes.
            expectedETXpos = HEADER_LENGTH + SEQUENCE_NUMBER_LENGTH + CRYPTO_HEADER_LENGTH + payloadLength
                    + MAC_LENGTH + CRC16_LENGTH;
        } else {
            expectedETXpos = HEADER_LENGTH + SEQUENCE_NUMBER_LENGTH + payloadLength + CRC16_LENGTH;
        }

        // An underrun throws instead of returning false, so callers must handle both outcomes.
        if (expectedETXpos >= message.length) {
            throw new PinPlusParseErrorException("Message Underrun. Expected ETX position: "
                    + expectedETXpos + ", message length: " + message.length);
        }
        return message[expectedETXpos] == ETX;
    }


    /**
     * Check STX mark at start method.
     *
     * @param message message bytes
     * @return true if STX is at the correct position
     */
    public static boolean checkSTX(final byte[] message) {
        return message[0] == STX;
    }

    /**
     * @param calculatedCRC16 calculated CRC16 value
     * @param message         message bytes to check
     * @param payloadLength   expected message length as int
     * @return true if values match, false otherwise
     */
    public static boolean checkCRC(long calculatedCRC16, byte[] message, int payloadLength, boolean isProtected) {
        int startIndex;
        if (isProtected) {
            startIndex = HEADER_LENGTH + SEQUENCE_NUMBER_LENGTH + CRYPTO_HEADER_LENGTH + payloadLength + MAC_LENGTH;
        } else {
            // The CRC sits right before ETX, MSB first. For a 4-byte unprotected payload it is at
            // indices 8 and 9.
            startIndex = HEADER_LENGTH + SEQUENCE_NUMBER_LENGTH + payloadLength;
        }

        // Extract CRC positions from index
        byte[] crc16Buffer = new byte[2];
        System.arraycopy(message, startIndex, crc16Buffer, 0, 2);
        ByteBuffer buffer = ByteBuffer.wrap(crc16Buffer);

        // ByteBuffer reads big-endian. Masking makes e.g. 0xFFFF compare as 65535, not -1.
        int remoteCRC16 = buffer.getShort() & 0xffff; // convert short to unsigned
        if (calculatedCRC16 == remoteCRC16) {
            return true;
        }
        Log.e("CRC Mismatch: Calculated" + Long.toHexString(calculatedCRC16)
                + " Received " + Integer.toHexString(remoteCRC16));
        return false;
    }

    /**
     * Calculate payload length for message bytes starting with STX
     *
     * @param bytes message bytes starting with STX
     * @return calculated payload length
     */
    public static int calculateLengthForHeaderBytes(byte[] bytes) {
        // Unsign bytes read by setting proper bits to 0
        bytes[0] &= (byte) 0x7F; // Clear Bit 7 first
        // The caller's array is changed in place. Only the low six bits of bytes[0] count.
        bytes[0] &= (byte) 0xBF; // Clear bit 6 second
        // Example: 0xC1 0x02 gives 1 * 256 + 2 = 258. The maximum is 0x3F * 256 + 0xFF = 16383.
        return Utils.unsignedByte(bytes[0]) * 256 + Utils.unsignedByte(bytes[1]);
    }

    public int getLength() {
        return mLength;
    }

    /**
     * Relies on ETX being the last byte. Example: an 11-byte frame gives 11 - 4 = 7, which is the
     * two length bytes, SQN and a 4-byte payload.
     */
    public int getLengthWithoutFrame() {
        // the last byte of the serialized value is the end of text marker, not part of the length
        // the first byte of the serialized value is the start of text marker, not part of the length
        // the two bytes before the end of text marker are the CRC, thus not part of the length
        return mBytes.length - STX_LENGTH - CRC16_LENGTH - ETX_LENGTH;
    }

    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    public CRC16 getCRC16() {
        return mCRC16;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public int getCommandId() {
        return mCommandId;
    }

    public int getModuleId() {
        return mModuleId;
    }

    public int getRandomServerNumber() {
        return mRandomServerNumber;
    }

    public boolean isProtectedMessage() {
        return mIsProtectedMessage;
    }

    public boolean isProtocolStatusResponse() {
        // The literals equal MODULE_ID_GENERAL_ERROR and command 0x01. Protocol status and general
        // error share module 0x80 and differ only in command ID.
        return mModuleId == MODULE_ID_GENERAL_ERROR && mCommandId == 0x01;
    }

    public boolean isLoadFileResponse() {
        return mModuleId == 0x02 && mCommandId == 0x09;
    }

    public boolean isAck() {
        return isProtocolStatusResponse() && mProtocolStatus == ACK_STATUS;
    }

    public boolean isUnsolicitedMessage() {
        return !mIsProtectedMessage && mModuleId == MODULE_ID_UNSOLICITED_MESSAGE;
    }

    public boolean isNack() {
        return isProtocolStatusResponse() && mProtocolStatus == NACK_STATUS;
    }

    /**
     * mCommandStatus is 0 unless the payload has more than three bytes. 0 matches neither code.
     */
    public boolean isRecoverableError() {
        return isLoadFileResponse()
                && (mCommandStatus == 0xFFFB || mCommandStatus == 0xFF4D);
    }

    public boolean isGeneralError() {
        return mCommandId == COMMAND_ID_INVALID
                && mModuleId == MODULE_ID_GENERAL_ERROR;
    }

    @Override
    public String toString() {
        return "BaseMessage{" +
                "mLength=" + mLength +
                ", mSequenceNumber=" + mSequenceNumber +
                ", mModuleId=" + mModuleId +
                ", mCommandId=" + mCommandId +
                ", mCRC16=" + mCRC16 +
                ", mPayload=" + Arrays.toString(mPayload) +
                ", mBytes=" + Arrays.toString(mBytes) +
                ", mProtocolStatus=" + mProtocolStatus +
                ", mCommandStatus=" + mCommandStatus +
                ", mRandomServerNumber=" + mRandomServerNumber +
                ", mIsProtectedMessage=" + mIsProtectedMessage +
                '}';
    }
}
