// Device stand-in for running and testing the reader code: the chip card a test puts into a reader stand-in.
package standin.device;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * A card and the EMV application the reader stand-ins run on it. A request is MODULE CMD DATA and
 * its answer MODULE CMD STATUS(2) DATA. The one request a card knows is 05 01, a transaction whose
 * data is the amount (9F02); it answers 5A PAN, 5F24 expiry, 5F20 holder, 57 track 2 equivalent
 * data, 9F02 the amount, 9F34 the cardholder verification (1E0300 signature, else 1F0302 none)
 * and 9F26 a cryptogram over PAN, expiry, amount and application. A card with two or more
 * applications answers status 0010 with their labels (50) until the amount is followed by the
 * index of the one chosen, whose label it then adds. Status 0009 means no card, 0001 an unknown
 * request.
 */
public class Card {

    static final int TRANSACTION = 0x0501;
    static final int UNKNOWN = 1;
    static final int NO_CARD = 9;
    static final int SELECT_APPLICATION = 0x10;

    public final String pan;
    public final String holder;
    public final int month;
    /**
     * Two digits, e.g. 27 for 2027.
     */
    public final int year;
    /**
     * Whether the card asks for the cardholder's signature.
     */
    public final boolean signature;
    public final String[] applications;

    public Card(String pan, String holder, int month, int year) {
        this(pan, holder, month, year, false);
    }

    public Card(String pan, String holder, int month, int year, boolean signature, String... applications) {
        this.pan = pan;
        this.holder = holder;
        this.month = month;
        this.year = year;
        this.signature = signature;
        this.applications = applications;
    }

    /**
     * PAN, separator, expiry YYMM and service code 201.
     */
    public String track2() {
        return String.format("%s=%02d%02d201", pan, year, month);
    }

    static byte[] process(Card card, int command, byte[] data) {
        if (command != TRANSACTION) {
            return reply(command, UNKNOWN, null);
        }
        if (card == null) {
            return reply(command, NO_CARD, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int app = data.length > 6 ? data[6] : -1;
        if (card.applications.length > 1 && (app < 0 || app >= card.applications.length)) {
            for (String label : card.applications) {
                tlv(out, 0x50, label.getBytes(StandardCharsets.US_ASCII));
            }
            return reply(command, SELECT_APPLICATION, out.toByteArray());
        }
        String expiry = String.format("%02d%02d%02d", card.year, card.month,
                YearMonth.of(2000 + card.year, card.month).lengthOfMonth());
        CRC32 crc = new CRC32();
        crc.update((card.pan + expiry).getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        if (app >= 0 && app < card.applications.length) {
            tlv(out, 0x50, card.applications[app].getBytes(StandardCharsets.US_ASCII));
        }
        tlv(out, 0x5A, bcd(card.pan));
        tlv(out, 0x5F24, bcd(expiry));
        tlv(out, 0x5F20, card.holder.getBytes(StandardCharsets.US_ASCII));
        tlv(out, 0x57, bcd(card.track2().replace('=', 'D')));
        tlv(out, 0x9F02, Arrays.copyOf(data, 6));
        tlv(out, 0x9F34, bcd(card.signature ? "1E0300" : "1F0302"));
        tlv(out, 0x9F26, ByteBuffer.allocate(8).putLong(crc.getValue()).array());
        return reply(command, 0, out.toByteArray());
    }

    static byte[] reply(int command, int status, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command >> 8);
        out.write(command);
        out.write(status >> 8);
        out.write(status);
        if (data != null) {
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    /**
     * Hex digits two to a byte, padded with F.
     */
    private static byte[] bcd(String digits) {
        if (digits.length() % 2 != 0) {
            digits += "F";
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
