// Stand-in for the Datecs audio reader SDK's reader: each call is one request to the reader on the jack, and its answer is decoded.
package com.datecs.audioreader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.function.UnaryOperator;

/**
 * Request: one code byte, then the arguments in DataOutput form (int as 4 bytes big-endian, byte[]
 * as int length and bytes). Answer: one status byte (0 = OK, else AudioReaderException), then the
 * results in DataInput form (String as UTF, int as 4 bytes, a trailing byte[] as the rest).
 */
public class AudioReader {

    static final int POWER_ON = 1;
    static final int POWER_OFF = 2;
    static final int GET_IDENT = 3;
    static final int GET_BATTERY = 4;
    static final int GET_SERIAL_NUMBER = 5;
    static final int ENTER_PROTECTED_MODE = 6;
    static final int PROCESS_MESSAGE = 7;
    static final int WAIT_FOR_CARD_AND_EMV_RESET = 8;
    static final int GET_FINANCIAL_CARD = 9;
    static final int FIRMWARE_HEADER = 10;
    static final int FIRMWARE_BLOCK = 11;

    private static final int FIRMWARE_BLOCK_SIZE = 512;

    public static class Identification {
        public String name;
        public String version;
    }

    public static class Battery {
        public int level;
    }

    public static class CardResetResponse {
        public int result;
    }

    public static class FinancialCard {
        public String number;
        public String holder;
        public int month;
        public int year;
        public byte[] data;
    }

    public static class FirmwareInformation {
        public byte[] firmware;
        public byte[] header;
        public String name;
        public String version;
    }

    public interface OnUpdateFirmwareListener {
        /**
         * @return true to stop the update
         */
        boolean onDataSend(int bytesSent, int bytesTotal);
    }

    private boolean mClosed;
    private byte[] mLastSentData;
    private byte[] mLastRecvData;

    AudioReader() {
    }

    private synchronized DataInputStream call(int code, Object... args) throws IOException {
        if (mClosed) {
            throw new IOException("Reader closed");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(bytes);
        request.writeByte(code);
        for (Object arg : args) {
            if (arg instanceof Integer) {
                request.writeInt((Integer) arg);
            } else {
                request.writeInt(((byte[]) arg).length);
                request.write((byte[]) arg);
            }
        }
        mLastSentData = bytes.toByteArray();
        mLastRecvData = null;
        UnaryOperator<byte[]> device = AudioReaderManager.sDevice;
        byte[] answer = null;
        try {
            if (device != null) {
                answer = device.apply(mLastSentData);
            }
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        if (answer == null || answer.length == 0) {
            throw new IOException("No answer from reader");
        }
        mLastRecvData = answer;
        if (answer[0] != 0) {
            throw new AudioReaderException(answer[0] & 0xFF);
        }
        return new DataInputStream(new ByteArrayInputStream(answer, 1, answer.length - 1));
    }

    public void powerOn() throws IOException {
        call(POWER_ON);
    }

    public void powerOff() throws IOException {
        call(POWER_OFF);
    }

    public synchronized void close() {
        mClosed = true;
    }

    public Identification getIdent() throws AudioReaderException, IOException {
        DataInputStream in = call(GET_IDENT);
        Identification identification = new Identification();
        identification.name = in.readUTF();
        identification.version = in.readUTF();
        return identification;
    }

    public Battery getBattery() throws AudioReaderException, IOException {
        Battery battery = new Battery();
        battery.level = call(GET_BATTERY).readInt();
        return battery;
    }

    public String getSerialNumber() throws IOException {
        return call(GET_SERIAL_NUMBER).readUTF();
    }

    public byte[] enterProtectedMode() throws AudioReaderException, IOException {
        return call(ENTER_PROTECTED_MODE).readAllBytes();
    }

    public byte[] processMessage(byte[] message) throws AudioReaderException, IOException {
        return call(PROCESS_MESSAGE, message).readAllBytes();
    }

    public CardResetResponse waitForCardAndEMVReset(int timeout) throws AudioReaderException, IOException {
        CardResetResponse response = new CardResetResponse();
        response.result = call(WAIT_FOR_CARD_AND_EMV_RESET, timeout).readInt();
        return response;
    }

    public FinancialCard getFinancialCard() throws AudioReaderException, IOException {
        DataInputStream in = call(GET_FINANCIAL_CARD);
        FinancialCard card = new FinancialCard();
        card.number = in.readUTF();
        card.holder = in.readUTF();
        card.month = in.readInt();
        card.year = in.readInt();
        card.data = in.readAllBytes();
        return card;
    }

    /**
     * Sends the header, then the firmware in blocks, reporting progress after each block but the last: the caller
     * reports the end itself.
     */
    public void updateFirmware(FirmwareInformation information, OnUpdateFirmwareListener listener)
            throws AudioReaderException, IOException {
        call(FIRMWARE_HEADER, information.header);
        int total = information.firmware.length;
        for (int sent = 0; sent < total; ) {
            int end = Math.min(total, sent + FIRMWARE_BLOCK_SIZE);
            call(FIRMWARE_BLOCK, Arrays.copyOfRange(information.firmware, sent, end));
            sent = end;
            if (sent < total && listener.onDataSend(sent, total)) {
                return;
            }
        }
    }

    public synchronized byte[] getLastSentData() throws IOException {
        return mLastSentData;
    }

    public synchronized byte[] getLastRecvData() throws IOException {
        return mLastRecvData;
    }

    /**
     * This link sends each request once.
     */
    public int getLastRetries() throws IOException {
        return 0;
    }

    /**
     * File layout: name and version (UTF), header (int length and bytes), then the firmware.
     */
    public static FirmwareInformation getFirmwareFileInformation(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        FirmwareInformation information = new FirmwareInformation();
        information.name = in.readUTF();
        information.version = in.readUTF();
        information.header = new byte[in.readInt()];
        in.readFully(information.header);
        information.firmware = in.readAllBytes();
        return information;
    }
}
