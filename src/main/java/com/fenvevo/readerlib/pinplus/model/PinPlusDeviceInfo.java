/*
 * Parses a device information reply from the pin+ reader into separate fields and turns them into
 * a CardReaderDeviceInfo. The constructor hands the response bytes to parseMessage. That method
 * adds a frame if needed, refuses protected messages and checks the stated length against the ETX
 * position. It then cuts away the fixed header and the CRC/ETX trailer and walks the remaining TLV
 * objects, storing the value of each known tag. Fields are filled only during construction; the
 * getters return the stored arrays, which stay null for tags the reply did not carry.
 */
package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.tlv.Parser;
import com.fenvevo.readerlib.utils.tlv.TlvObj;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Represents the device information
 */
public class PinPlusDeviceInfo {

    /**
     * Kept as received so callers can reach the raw response through getReaderResponse and
     * toString.
     */
    private final ReaderResponse mReaderResponse;
    /**
     * Each of these fields holds the value bytes of one TLV tag, set in parseMessage; a missing
     * tag leaves its field null, and a tag that appears twice keeps the later value.
     */
    private byte[] mSvppSoftwareVersion;
    private byte[] mEmvl1KernelVersion;
    private byte[] mEmvl2KernelVersion;
    private byte[] mEmvCfg;
    private byte[] mAtmelSerialNumber;
    private String mPartNumber;
    private byte[] mTerminalSerialNumber;
    private byte[] mDisplayTextVersion;
    private byte[] mTrxState;
    private byte[] mMaxPayloadSize;
    private byte[] mLinkModuleState;
    private byte[] mBatteryState;
    private byte[] mAutomaticPowerOffTimeout;
    private byte[] mBaseFirmwareVersion;
    /**
     * Tag numbers compared with TlvObj.getTagAsInteger in parseMessage; a TLV object with any
     * other tag is skipped without error.
     */
    private static final int C1_TAG = 0xC1;
    private static final int C2_TAG = 0xC2;
    private static final int C3_TAG = 0xC3;
    private static final int C4_TAG = 0xC4;
    private static final int C5_TAG = 0xC5;
    private static final int C6_TAG = 0xC6;
    private static final int C7_TAG = 0xC7;
    private static final int C8_TAG = 0xC8;
    private static final int C9_TAG = 0xC9;
    private static final int CA_TAG = 0xCA;
    private static final int CB_TAG = 0xCB;
    private static final int CC_TAG = 0xCC;
    private static final int CD_TAG = 0xCD;
    private static final int CE_TAG = 0xCE;

    /**
     * 11 equals the 8 bytes removed by stripHeader plus the 3 removed by stripPostfix, so an
     * 11-byte message leaves an empty TLV area rather than a negative copy range; the check is
     * made on the bytes as received, before any frame is added.
     */
    private static final int MIN_MESSAGE_LENGTH = 11;

    /**
     * Create the PinPlusDeviceInfo response
     *
     * @param response ReaderResponse object to extract the data
     * @throws PinPlusParseErrorException if the response cannot be parsed
     */
    public PinPlusDeviceInfo(ReaderResponse response) throws PinPlusParseErrorException {
        mReaderResponse = response;

        // Parsing runs eagerly, so a malformed reply found by parseMessage fails construction
        // instead of surfacing later in a getter.
        parseMessage(response.getBytes());
    }

    /**
     * Parse the actual message from the response
     *
     * @param bytes Bytes extracted from response
     */
    private void parseMessage(final byte[] bytes) {

        // Check if message is of minimum length. That ensures that the
        // payload Length is readable
        if (bytes.length < MIN_MESSAGE_LENGTH) {
            throw new PinPlusParseErrorException("Message too short to have meaningful information");
        }

        byte[] frameBytes = bytes;

        // The reply may arrive with or without its STX/CRC/ETX frame; a frame is added only when
        // the first byte is not STX, so later offsets are counted within a framed message.
        if (bytes[0] != BaseMessage.STX) {
            // Add frame to unprotected message
            frameBytes = Utils.addFrame(bytes);
        }

        // Protected messages cannot be parsed here
        if (Utils.isProtected(frameBytes, true)) {
            // The fixed 8-byte offset used below fits only the unprotected layout, which has no
            // crypto header or MAC, so protected replies are refused.
            throw new PinPlusParseErrorException("Cannot parse protected message");
        }

        // Let's check how much bytes are in the message.
        int expectedLength = Utils.getPayloadLengthForFramedMessageFromHeader(frameBytes);

        // For an unprotected frame, ETX is expected at 6 + stated length (3 header bytes, 1
        // sequence number, the payload, 2 CRC bytes). checkLengthAndETX throws on its own when
        // that index lies past the array, and returns false when the byte there is not ETX.
        // Example: stated length 20 puts ETX at index 26.
        if (!BaseMessage.checkLengthAndETX(frameBytes, expectedLength, false)) {
            throw new PinPlusParseErrorException("Length mismatch. Expected ETX at : "
                    + (BaseMessage.HEADER_LENGTH + BaseMessage.SEQUENCE_NUMBER_LENGTH + expectedLength + BaseMessage.CRC16_LENGTH));
        }

        // stripHeader drops STX, both length bytes, the sequence number, module ID, command ID and
        // the two status bytes; stripPostfix then drops CRC16 and ETX. Example: a 27-byte frame
        // with stated length 20 leaves 27 - 8 - 3 = 16 TLV bytes.
        byte[] actualPayload = stripHeader(frameBytes);
        actualPayload = stripPostfix(actualPayload);

        // An empty TLV area is accepted and simply leaves every field null.
        if (actualPayload.length != 0) {
            for (TlvObj obj : Parser.parse(actualPayload)) {
                switch (obj.getTagAsInteger()) {
                    case C1_TAG: // SVPP software version
                        mSvppSoftwareVersion = obj.getValueBytes();
                        break;
                    case C2_TAG: // EMV L1 kernel version
                        mEmvl1KernelVersion = obj.getValueBytes();
                        break;
                    case C3_TAG: // EMV L2 kernel version
                        mEmvl2KernelVersion = obj.getValueBytes();
                        break;
                    case C4_TAG: // EMV configuration
                        mEmvCfg = obj.getValueBytes();
                        break;
                    case C5_TAG: // Serial number of the Atmel chip
                        mAtmelSerialNumber = obj.getValueBytes();
                        break;
                    case C6_TAG: // Part Number
                        // The part number is the only value kept as text; if UTF-8 decoding
                        // throws, the error is only logged and mPartNumber stays null.
                        try {
                            mPartNumber = new String(obj.getValueBytes(), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            Log.e("Charset UTF-8 not supported");
                        }
                        break;
                    case C7_TAG: // Terminal Serial Number
                        mTerminalSerialNumber = obj.getValueBytes();
                        break;
                    case C8_TAG: // Display Text Version
                        mDisplayTextVersion = obj.getValueBytes();
                        break;
                    case C9_TAG: // TRx State Byte
                        mTrxState = obj.getValueBytes();
                        break;
                    case CA_TAG: // Maximum payload size
                        mMaxPayloadSize = obj.getValueBytes();
                        break;
                    case CB_TAG: // Link Module ID and State
                        mLinkModuleState = obj.getValueBytes();
                        break;
                    case CC_TAG: // Battery State (State of Charge in % of full capacity)
                        mBatteryState = obj.getValueBytes();
                        break;
                    case CD_TAG: // Power Off time-out
                        mAutomaticPowerOffTimeout = obj.getValueBytes();
                        break;
                    case CE_TAG: // Base Firmware version
                        mBaseFirmwareVersion = obj.getValueBytes();
                        break;

                }
            }
        }
    }

    /**
     * Removes the last three bytes by position only; their content is not examined here.
     */
    private static byte[] stripPostfix(byte[] protectedMessagePayload) {
        // strip 16-bit crc16 and etx from end of message.
        return Arrays.copyOfRange(protectedMessagePayload, 0, protectedMessagePayload.length - 3);
    }

    /**
     * Skips a fixed 8 bytes, which assumes the unprotected layout with a two-byte status field in
     * front of the TLV data.
     */
    private static byte[] stripHeader(byte[] protectedMessagePayload) {
        return Arrays.copyOfRange(protectedMessagePayload, 8, protectedMessagePayload.length);
    }

    public byte[] getSvppSoftwareVersion() {
        return mSvppSoftwareVersion;
    }

    public byte[] getEmvl1KernelVersion() {
        return mEmvl1KernelVersion;
    }

    public byte[] getEmvl2KernelVersion() {
        return mEmvl2KernelVersion;
    }

    public byte[] getEmvCfg() {
        return mEmvCfg;
    }

    public byte[] getAtmelSerialNumber() {
        return mAtmelSerialNumber;
    }

    public String getPartNumber() {
        return mPartNumber;
    }

    public byte[] getTerminalSerialNumber() {
        return mTerminalSerialNumber;
    }

    public byte[] getDisplayTextVersion() {
        return mDisplayTextVersion;
    }

    public byte[] getTrxState() {
        return mTrxState;
    }

    public byte[] getMaxPayloadSize() {
        return mMaxPayloadSize;
    }

    public byte[] getLinkModuleState() {
        return mLinkModuleState;
    }

    /**
     * Returns the first value byte of tag CC as a signed Java byte, or -1 when the tag was absent
     * or empty.
     */
    public int getBatteryStatePercent() {
        if (mBatteryState != null && mBatteryState.length > 0) {
            return mBatteryState[0];
        }
        return -1;
    }

    public byte[] getAutomaticPowerOffTimeout() {
        return mAutomaticPowerOffTimeout;
    }

    /**
     * @param readerParameters to convert the response
     * @return CardReaderDeviceInfo
     * @throws PinPlusParseErrorException parse error
     */
    public CardReaderDeviceInfo getCardReaderDeviceInfo(final ReaderParameters readerParameters)
            throws PinPlusParseErrorException {

        // Only the reader type in readerParameters picks the device name and decides whether tag
        // CE is converted; for any type other than PINPLUS_AIR the base firmware version stays
        // null.
        String deviceName = "pin+";

        if (readerParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
            deviceName = "air";
        }

        Integer baseFirmwareVersion = null;
        if (readerParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
            baseFirmwareVersion = PinPlusUtils.getFirmwareVersionInteger(mBaseFirmwareVersion);
        }

        // The serial number comes from tag C7, and both the firmware string and number come from
        // tag C1, each converted by PinPlusUtils; the battery value uses the -1 fallback of
        // getBatteryStatePercent.
        return new CardReaderDeviceInfo(
                CardReaderDevice.DeviceId.ID_PINPLUS,
                getBatteryStatePercent(),
                PinPlusUtils.getSerialNumberAsString(mTerminalSerialNumber),
                PinPlusUtils.getFirmwareVersionAsString(mSvppSoftwareVersion),
                PinPlusUtils.getFirmwareVersionInteger(mSvppSoftwareVersion),
                baseFirmwareVersion,
                deviceName,
                readerParameters.getReaderType(),
                readerParameters.getConnectionMode());
    }

    public ReaderResponse getReaderResponse() {
        return mReaderResponse;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public String toString() {
        // Firmware fields appear as converted integers and the other tag values as raw byte lists.
        return "PinPlusDeviceInfo{" +
                "mSvppSoftwareVersion=" + PinPlusUtils.getFirmwareVersionInteger(mSvppSoftwareVersion) +
                ", mBaseFirmwareVersion=" + PinPlusUtils.getFirmwareVersionInteger(mBaseFirmwareVersion) +
                ", mEmvl1KernelVersion=" + Arrays.toString(mEmvl1KernelVersion) +
                ", mEmvl2KernelVersion=" + Arrays.toString(mEmvl2KernelVersion) +
                ", mEmvCfg=" + Arrays.toString(mEmvCfg) +
                ", mAtmelSerialNumber=" + Arrays.toString(mAtmelSerialNumber) +
                ", mPartNumber='" + mPartNumber + '\'' +
                ", mTerminalSerialNumber=" + Arrays.toString(mTerminalSerialNumber) +
                ", mDisplayTextVersion=" + Arrays.toString(mDisplayTextVersion) +
                ", mTrxState=" + Arrays.toString(mTrxState) +
                ", mMaxPayloadSize=" + Arrays.toString(mMaxPayloadSize) +
                ", mLinkModuleState=" + Arrays.toString(mLinkModuleState) +
                ", mBatteryState=" + Arrays.toString(mBatteryState) +
                ", mAutomaticPowerOffTimeout=" + Arrays.toString(mAutomaticPowerOffTimeout) +
                ", mReaderResponse=" + mReaderResponse +
                '}';
    }
}
