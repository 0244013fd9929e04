/*
 * Helpers for the PinPlus wire format. getFramedCommand wraps a command in a start byte 0x02, a
 * CRC16 over header and payload, and an end byte 0x03; removeFrame strips those four bytes again.
 * Status checks accept framed or unframed responses and frame the unframed ones first, so fixed
 * byte offsets line up. The remaining helpers read lengths from headers, derive a receive timeout
 * for a partial message, and build or join byte arrays.
 */
package com.fenvevo.readerlib.pinplus.util;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.CardStatus;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.utils.CRC16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Returns the value of a signed byte as an unsigned integer.
     *
     * @param b the byte to convert
     */
    public static int unsignedByte(byte b) {
        // Adding 256 maps negative bytes back to 128 to 255, e.g. -1 becomes 255.
        int i = b;
        if (i < 0) {
            i += 256;
        }
        return i;
    }

    private Utils() {
    }

    public static byte[] addFrame(byte[] message) {
        // A negative sequence number tells getFramedCommand to leave byte 3 of the frame
        // unchanged.
        return getFramedCommand(message, -1); // -1 = keep the sequence number of the message
    }

    public static byte[] getFramedCommand(byte[] message, int sequenceNumber) {

        final int cmdLen = message.length;
        int lengthAdditionalBytesVSPP = 0;
        int lengthSecurityByteVSPP = 0;

        // A protected message is one whose first byte has its high bit set; it carries four length
        // bytes and one security byte that the CRC must also cover.
        if (isProtected(message, false)) // ProSPT is protected!
        {
            lengthAdditionalBytesVSPP = 4; // $ChkLenH$, $ChkLenL$, $PLenH$, $PLenL$
            lengthSecurityByteVSPP = 1;    // $SecIndi$
        }

        // start byte + command + CRC + end byte
        final int outgoingMessageLength = 1 + cmdLen + 2 + 1;

        // The frame is always four bytes longer than the command. The CRC and end byte fill its
        // tail only when the header's payload length plus 3 header bytes, plus 5 more for
        // protected messages, equals the command length.
        final byte[] framedMessage = new byte[outgoingMessageLength];
        int writePos = 0;    // start of msg header

        // store msg header to the beginning of the message
        framedMessage[writePos] = 0x02;

        writePos = 1;        // hostaddress

        // Copy command into the framedMessage
        System.arraycopy(message, 0, framedMessage, writePos, message.length);

        // The payload length is read from the command's first two bytes, now at frame indices 1
        // and 2, so this must follow the copy.
        final int payloadLength = getPayloadLengthForFramedMessageFromHeader(framedMessage);

        // Use provided sequence number, if available. Otherwise keep the one of the message
        if (!isProtected(message, false) && sequenceNumber >= 0) {
            framedMessage[3] = newSequenceNumber(sequenceNumber);
        }

        final byte[] crcArray;
        final CRC16 crc = new CRC16();
        // CRC over the header and payload, without the start byte
        crc.update(framedMessage, 1, 3 + lengthSecurityByteVSPP + payloadLength + lengthAdditionalBytesVSPP);
        crcArray = crc.toByteArray();

        // CRC location = after header and payload
        writePos = 3 + lengthSecurityByteVSPP + payloadLength + lengthAdditionalBytesVSPP + 1;

        System.arraycopy(crcArray, 0, framedMessage, writePos, crcArray.length);

        // End of message flag
        framedMessage[writePos + 2] = 0x03;

        return framedMessage;
    }

    public static byte newSequenceNumber(int sequenceNumber) {
        // Only the low eight bits survive the cast, e.g. 300 becomes 44.
        return (byte) sequenceNumber;
    }

    public static boolean isProtected(byte[] message, boolean hasFrame) {
        int offset = hasFrame ? 1 : 0;
        // With hasFrame the start byte is skipped, so the high bit of the byte after 0x02 is
        // tested; a too-short message counts as unprotected.
        return (message.length >= 1 + offset) && ((message[0 + offset] & 0x80) != 0);
    }

    public static byte[] removeFrame(byte[] cmd) {
        // Drops the start byte and the trailing CRC and end byte; input shorter than 4 bytes makes
        // the array size negative and throws.
        byte[] cmdWithoutMessageFrame = new byte[cmd.length - 4];
        System.arraycopy(cmd, 1, cmdWithoutMessageFrame, 0, cmdWithoutMessageFrame.length);
        return cmdWithoutMessageFrame;
    }

    public static boolean cardDetected(byte[] commandResponse, boolean haveFullMessage) {
        CardStatus cardStatus = getCardStatus(commandResponse, haveFullMessage);
        return cardStatus.isChipCardAvailable();
    }

    public static boolean cardStatusOk(byte[] commandResponse, boolean haveFullMessage) {
        CardStatus cardStatus = getCardStatus(commandResponse, haveFullMessage);
        return cardStatus.isResponseStatusOk();
    }

    public static boolean cardMute(byte[] commandResponse, boolean haveFullMessage) {
        CardStatus cardStatus = getCardStatus(commandResponse, haveFullMessage);
        return cardStatus.isCardMute();
    }

    /**
     * Status byte1 : COMMAND_TIMEOUT (0xFF)
     * Status byte2 : RECEIPT_TIMEOUT (0xFE)
     */
    public static boolean isCommandStatusTimeout(byte[] commandResponse, boolean haveFullMessage) {
        if (!haveFullMessage) {
            commandResponse = addFrame(commandResponse);
        }
        // Indices 6 and 7 refer to the framed layout, which is why unframed input is framed first.
        return (unsignedByte(commandResponse[6]) == 0xFF && unsignedByte(commandResponse[7]) == 0xFE);
    }

    /**
     * Framing unframed input gives CardStatus one fixed layout to parse.
     */
    private static CardStatus getCardStatus(byte[] commandResponse, boolean haveFullMessage) {
        if (!haveFullMessage) {
            commandResponse = addFrame(commandResponse);
        }
        return new CardStatus(commandResponse);
    }

    public static byte[] getBlockLengthBytes(int length) {
        final byte[] blockLengthArray = new byte[2];

        // big endian
        blockLengthArray[0] = (byte) (length >> 8);
        blockLengthArray[1] = (byte) length;

        return blockLengthArray;
    }

    /**
     * Extracts the data length out of the message
     * header.  Note it's only valid for FRAMED messages
     *
     * @param bytes frame bytes
     */
    public static int getPayloadLengthForFramedMessageFromHeader(byte[] bytes) throws PinPlusParseErrorException {
        // length is the 2 bytes following the first byte (message start)
        final byte[] msgLength = new byte[2];

        // At least three bytes are needed because the length sits at indices 1 and 2, after the
        // start byte.
        if (3 > bytes.length) {
            throw new PinPlusParseErrorException("Message too short. Does not contain two bytes for length. bytes.length: " + bytes.length);
        }

        System.arraycopy(bytes, 1, msgLength, 0, 2);
        return BaseMessage.calculateLengthForHeaderBytes(msgLength);
    }

    public static int getExpectedCommandHeaderPlusProtocolHeaderLength(byte[] header) {
        if (header.length < 2) {
            return -1;
        }

        // A set high bit in byte 1 means a security byte follows, so the expected header length
        // rises from 4 to 5.
        return (header[1] & 0x80) == 0x80 ? 5 : 4; // security byte $SecIndi$
    }

    public static boolean responseSuccessful(byte[] rawMessage) {
        // Both status bytes must be zero, and the message must have at least 7 bytes.
        return rawMessage[5] == 0b00000000 && rawMessage[6] == 0b00000000;
    }

    public static byte[] intToBytes(int value) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.BIG_ENDIAN);
        // Big-endian order puts the most significant byte first, e.g. 258 gives {0, 0, 1, 2}.
        b.putInt(value);
        return b.array();
    }

    public static byte[] concatBytes(byte[] a, byte... b) {
        // Joins a with the varargs bytes, e.g. {1} and 2, 3 give {1, 2, 3}.
        return concatByteArrays(a, b);
    }

    public static byte[] concatBytes(byte... a) {
        // Joining with an empty array returns a new copy of the varargs bytes.
        return concatByteArrays(a, new byte[]{});
    }

    /**
     * Arrays are copied in argument order into one array sized to their summed lengths.
     */
    public static byte[] concatByteArrays(byte[]... a) {

        int combinedLength = 0;
        for (byte[] byteArray : a) {
            combinedLength += byteArray.length;
        }

        byte[] combinedArray = new byte[combinedLength];

        int currentPos = 0;
        for (byte[] byteArray : a) {

            for (byte b : byteArray) {
                combinedArray[currentPos++] = b;
            }
        }
        return combinedArray;
    }

    public static int getBrokenMessageTimeoutMS(byte[] brokenMessage) {
        int timeoutInMs;
        try {
            // The base is the number of bytes still missing, taken from the header's payload
            // length minus the bytes already received; a null message uses 2048.
            timeoutInMs = brokenMessage != null ?
                    getPayloadLengthForFramedMessageFromHeader(brokenMessage) - brokenMessage.length :
                    2048;
        } catch (Exception ex) {
            // An unreadable header, e.g. under three bytes, falls back to 2048 as well.
            Log.e("Could not determine message length", ex);
            timeoutInMs = 2048;
        }
        // Give some extra time, so message has definitely timed out
        timeoutInMs += 12;
        // limit timeout to 2048
        timeoutInMs = timeoutInMs < 0 ? 2048 : timeoutInMs;
        timeoutInMs = Math.min(timeoutInMs, 2048);
        // For example, payload length 100 with 40 bytes received gives 60 + 12 = 72, returned as
        // 720; null input gives 2060, capped to 2048, returned as 20480.
        return 10 * timeoutInMs; // to ms
    }

    public static List<CommandWithTimeout> merge(List<String> commands, List<Integer> timeouts) {
        List<CommandWithTimeout> commandWithTimeouts = new ArrayList<>();
        // Pairs are formed by index, so timeouts need at least as many entries as commands; extra
        // timeouts are ignored and a null timeout throws on unboxing.
        for (int i = 0; i < commands.size(); i++) {
            String command = commands.get(i);
            Integer timeout = timeouts.get(i);
            CommandWithTimeout commandWithTimeout = new CommandWithTimeout(command, timeout.intValue());
            commandWithTimeouts.add(commandWithTimeout);
        }
        return commandWithTimeouts;
    }
}
