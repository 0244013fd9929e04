// Device stand-in for running and testing the reader code: an audio jack chip reader answering the requests of the AudioReader stand-in.
package standin.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.UnaryOperator;
import java.util.zip.CRC32;

/**
 * Plugged in as AudioReaderManager.sDevice. The name tells the kind apart (".*EMV.*" the EMV
 * reader, ".*SCR.*" the card-reading one). Every request but power on and off needs power (status
 * 2). Enter protected mode answers the serial (UTF) and a session number (int); process message
 * then runs the message on the inserted Card (status 3 outside protected mode). Wait for card
 * answers 0 with a card and 9 without; reading a card without one fails with status 9, else gives
 * PAN, holder, month, year and track 2 as data. A firmware header (see firmwareFile) is the new
 * version (UTF), the image length and the image's CRC32 (ints); once the blocks make up the image
 * and it checks (else status 5), the reader reports the new version.
 */
public class AudioChipReader implements UnaryOperator<byte[]> {

    private final String mName;
    private final String mSerial;
    private final int mBattery;
    private String mVersion;
    private Card mCard;
    private boolean mOn;
    private boolean mProtected;
    private int mSessions;
    private String mNewVersion;
    private int mImageLength;
    private int mImageCrc;
    private ByteArrayOutputStream mImage;

    public AudioChipReader(String name, String version, String serial, int batteryLevel) {
        mName = name;
        mVersion = version;
        mSerial = serial;
        mBattery = batteryLevel;
    }

    /**
     * A firmware file as AudioReader.getFirmwareFileInformation reads it.
     */
    public static byte[] firmwareFile(String name, String version, byte[] image) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(image);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeUTF(version);
        out.writeInt(image.length);
        out.writeInt((int) crc.getValue());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        out = new DataOutputStream(file);
        out.writeUTF(name);
        out.writeUTF(version);
        out.writeInt(header.size());
        header.writeTo(out);
        out.write(image);
        return file.toByteArray();
    }

    /**
     * Puts a card in the slot, or takes it out (null).
     */
    public synchronized void insertCard(Card card) {
        mCard = card;
    }

    @Override
    public synchronized byte[] apply(byte[] request) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int status;
        try {
            status = run(new DataInputStream(new ByteArrayInputStream(request)), new DataOutputStream(result));
        } catch (IOException e) {
            status = Card.UNKNOWN;
        }
        byte[] answer = new byte[1 + (status == 0 ? result.size() : 0)];
        answer[0] = (byte) status;
        System.arraycopy(result.toByteArray(), 0, answer, 1, answer.length - 1);
        return answer;
    }

    private int run(DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readByte();
        if (code == 1 || code == 2) {
            mOn = code == 1;
            mProtected = false;
            return 0;
        }
        if (!mOn) {
            return 2;
        }
        switch (code) {
            case 3:
                out.writeUTF(mName);
                out.writeUTF(mVersion);
                break;
            case 4:
                out.writeInt(mBattery);
                break;
            case 5:
                out.writeUTF(mSerial);
                break;
            case 6:
                mProtected = true;
                out.writeUTF(mSerial);
                out.writeInt(++mSessions);
                break;
            case 7:
                byte[] message = bytes(in);
                if (!mProtected) {
                    return 3;
                }
                out.write(Card.process(mCard, (message[0] & 0xFF) << 8 | message[1] & 0xFF,
                        Arrays.copyOfRange(message, 2, message.length)));
                break;
            case 8:
                out.writeInt(mCard != null ? 0 : Card.NO_CARD);
                break;
            case 9:
                if (mCard == null) {
                    return Card.NO_CARD;
                }
                out.writeUTF(mCard.pan);
                out.writeUTF(mCard.holder);
                out.writeInt(mCard.month);
                out.writeInt(mCard.year);
                out.write(mCard.track2().getBytes(StandardCharsets.US_ASCII));
                break;
            case 10:
                DataInputStream header = new DataInputStream(new ByteArrayInputStream(bytes(in)));
                mNewVersion = header.readUTF();
                mImageLength = header.readInt();
                mImageCrc = header.readInt();
                mImage = new ByteArrayOutputStream();
                break;
            case 11:
                if (mImage == null) {
                    return 3;
                }
                mImage.write(bytes(in));
                if (mImage.size() >= mImageLength) {
                    CRC32 crc = new CRC32();
                    crc.update(mImage.toByteArray());
                    boolean checks = mImage.size() == mImageLength && (int) crc.getValue() == mImageCrc;
                    mImage = null;
                    if (!checks) {
                        return 5;
                    }
                    mVersion = mNewVersion;
                }
                break;
            default:
                return Card.UNKNOWN;
        }
        return 0;
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }
}
