// Device stand-in for running and testing the reader code: a PIN+ card reader answering the frames the reader library sends.
package standin.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.fenvevo.readerlib.pinplus.comm.YouTransactorAndroidLibObserver;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterListener;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Frame: 02 | LEN(2) SQN MODULE CMD DATA | CRC16-CCITT(2) | 03; a protected frame (bit 7 of LEN)
 * has SEC after SQN and 4 MAC bytes after the payload. Each command gets an ACK (80 01 0000) with
 * its SQN, then the answer MODULE CMD STATUS(2) DATA with the same SQN. The app's NACK (80 01 FFF8)
 * gets the last answer again; a broken frame gets a NACK with the SQN of the last ACK.
 * Commands: 01 01 device info (TLVs of the tags asked: C1 firmware, C7 serial << 2, CC battery),
 * 01 0B display text, 01 0E power off (nothing is heard until wake()), 01 10 set com params
 * (E1 {C2 pre-carrier ms, C1 rate mHz}), 01 FE echo (LEN2 DATA: DATA repeated to LEN2 bytes),
 * 02 08 prepare file load (see fileHeader), 02 09 load file (LAST LEN2 BLOCK; the last block checks
 * the file and installs its version), 03 01 card status and 03 02 wait for card (state byte, 01 =
 * chip card in; a wait without card is answered when one is inserted, or with FFFE on the app's
 * NACK), 04 01 init transaction, 04 02 enter protected session (answers the session number that
 * protected frames carry in SEC), 04 03 leave protected session. Protected frames of the session
 * also carry the requests of Card; their answers are protected, the MAC being the CRC16 and the
 * length of the payload.
 */
public class PinPlusDevice {

    private static final int DEVICE_INFO = 0x0101;
    private static final int DISPLAY_TEXT = 0x010B;
    private static final int POWER_OFF = 0x010E;
    private static final int SET_COM_PARAMS = 0x0110;
    private static final int ECHO = 0x01FE;
    private static final int PREPARE_FILE_LOAD = 0x0208;
    private static final int LOAD_FILE = 0x0209;
    private static final int CARD_STATUS = 0x0301;
    private static final int WAIT_FOR_CARD = 0x0302;
    private static final int INIT_TRANSACTION = 0x0401;
    private static final int ENTER_PROTECTED = 0x0402;
    private static final int LEAVE_PROTECTED = 0x0403;
    private static final int PROTOCOL = 0x8001;

    private static final int OK = 0;
    private static final int REFUSED = 2;
    private static final int FILE_CHECK_FAILED = 5;
    private static final int NACK = 0xFFF8;
    private static final int TIMEOUT = 0xFFFE;

    private final long mSerial;
    private final int mBattery;
    private int mFirmware;
    private Card mCard;
    private boolean mOn = true;
    private int mSession;
    private int mSessions;
    private byte[] mText;
    private byte[] mFileHeader;
    private ByteArrayOutputStream mFile;
    private byte[] mLastAnswer;
    private int mLastAckSqn;
    private int mWaitSqn = -1;
    private Consumer<byte[]> mLink;

    public PinPlusDevice(long serial, int firmwareVersion, int batteryPercent) {
        mSerial = serial;
        mFirmware = firmwareVersion;
        mBattery = batteryPercent;
    }

    /**
     * The header prepare file load expects for an image: version, image length, CRC16 of the image.
     */
    public static byte[] fileHeader(int version, byte[] image) {
        return ByteBuffer.allocate(10).putInt(version).putInt(image.length).putShort((short) crc(image, 0, image.length)).array();
    }

    /**
     * Puts a card in the slot, or takes it out (null). A pending wait for card is answered.
     */
    public void insertCard(Card card) {
        byte[] answer = null;
        Consumer<byte[]> link;
        synchronized (this) {
            mCard = card;
            if (card != null && mWaitSqn >= 0) {
                answer = mLastAnswer = frame(mWaitSqn, false, 0, Card.reply(WAIT_FOR_CARD, OK, new byte[] { 1 }));
                mWaitSqn = -1;
            }
            link = mLink;
        }
        if (answer != null && link != null) {
            link.accept(answer);
        }
    }

    public synchronized void wake() {
        mOn = true;
    }

    /**
     * Turns the reader off, as its button would; wake() turns it on.
     */
    public synchronized void powerOff() {
        mOn = false;
        mSession = 0;
    }

    public synchronized boolean isOn() {
        return mOn;
    }

    public synchronized byte[] getDisplayText() {
        return mText;
    }

    /**
     * Takes one frame from the app and returns the frames the reader sends back.
     */
    public synchronized List<byte[]> receive(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        if (!mOn) {
            return out;
        }
        boolean prot = frame.length > 6 && (frame[1] & 0x80) != 0;
        int len = frame.length > 6 ? (frame[1] & 0x3F) << 8 | frame[2] & 0xFF : 0;
        int end = 4 + len + (prot ? 5 : 0);
        if (len < 2 || frame.length != end + 3 || frame[0] != 2 || frame[end + 2] != 3
                || crc(frame, 1, end - 1) != ((frame[end] & 0xFF) << 8 | frame[end + 1] & 0xFF)) {
            out.add(frame(mLastAckSqn, false, 0, Card.reply(PROTOCOL, NACK, null)));
            return out;
        }
        int sqn = frame[3] & 0xFF;
        int at = prot ? 5 : 4;
        int command = (frame[at] & 0xFF) << 8 | frame[at + 1] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, at + 2, at + len);
        if (!prot && command == PROTOCOL) {
            if (len == 4 && ((data[0] & 0xFF) << 8 | data[1] & 0xFF) == NACK) {
                if (mWaitSqn >= 0) {
                    mLastAnswer = frame(mWaitSqn, false, 0, Card.reply(WAIT_FOR_CARD, TIMEOUT, null));
                    mWaitSqn = -1;
                }
                if (mLastAnswer != null) {
                    out.add(mLastAnswer);
                }
            }
            return out;
        }
        out.add(frame(sqn, false, 0, Card.reply(PROTOCOL, OK, null)));
        mLastAckSqn = sqn;
        byte[] answer = !prot || (mSession != 0 && (frame[4] & 0xFF) == mSession)
                ? answer(command, data, prot) : Card.reply(command, REFUSED, null);
        if (answer == null) {
            mWaitSqn = sqn;
        } else {
            out.add(mLastAnswer = frame(sqn, prot, prot ? frame[4] : 0, answer));
        }
        return out;
    }

    /**
     * The cable links: NativeManchesterWrapper.sDevice.
     */
    public BiConsumer<byte[], NativeManchesterListener> manchester() {
        return (frame, link) -> exchange(frame, answer -> link.onReceived(0, answer));
    }

    /**
     * The cable links: YouTransactorAndroidLib.sDevice.
     */
    public BiConsumer<byte[], YouTransactorAndroidLibObserver> youTransactor() {
        return (frame, link) -> exchange(frame, link::onReceive);
    }

    /**
     * BT Smart (GMX): the reader's side of the app's GATT connection. Returns the callback the
     * connection is to report to; it hands every report on to app, takes the chunks the app writes
     * to data and answers by notifying data in chunks of 20 bytes. Frames travel byte stuffed: 00
     * as 0C; 08, 0A, 0C, 0D and 0E as 0E and the byte | F0; each ends with 0E 0E (or 0E 0F).
     */
    public BluetoothGattCallback gatt(final BluetoothGattCallback app, final BluetoothGattCharacteristic data) {
        return gatt(app, data, null, null, null);
    }

    /**
     * BT Smart (Air): as the GMX's side, but frames travel raw; the reader notifies its power
     * state on state (31 on, 30 off) when the app enables that, and turns on when the app writes
     * the CRC16 of name, least significant byte first, to wake.
     */
    public BluetoothGattCallback gatt(final BluetoothGattCallback app, final BluetoothGattCharacteristic data,
                                      final BluetoothGattCharacteristic state, final BluetoothGattCharacteristic wake, final String name) {
        final ByteArrayOutputStream in = new ByteArrayOutputStream();
        final int nameCrc = name == null ? 0 : crc(name.getBytes(), 0, name.getBytes().length);
        final byte[] wakeUp = { (byte) nameCrc, (byte) (nameCrc >> 8) };
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
                if (state != null && descriptor.getCharacteristic() == state) {
                    notifyState(gatt);
                }
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] chunk = characteristic.getValue();
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (wake != null && characteristic == wake) {
                    if (Arrays.equals(chunk, wakeUp)) {
                        wake();
                        notifyState(gatt);
                    }
                    return;
                }
                if (characteristic != data) {
                    return;
                }
                in.write(chunk, 0, chunk.length);
                byte[] bytes = in.toByteArray();
                int n = bytes.length;
                if (state != null ? n < 3 || n < ((bytes[1] & 0x3F) << 8 | bytes[2] & 0xFF) + ((bytes[1] & 0x80) != 0 ? 12 : 7)
                        : n < 2 || bytes[n - 2] != 0x0E || bytes[n - 1] != 0x0E && bytes[n - 1] != 0x0F) {
                    return;
                }
                in.reset();
                exchange(state != null ? bytes : unstuff(bytes), answer -> {
                    byte[] sent = state != null ? answer : stuff(answer);
                    for (int i = 0; i < sent.length; i += 20) {
                        synchronized (data) {
                            data.setValue(Arrays.copyOfRange(sent, i, Math.min(sent.length, i + 20)));
                            app.onCharacteristicChanged(gatt, data);
                        }
                    }
                });
            }

            private void notifyState(BluetoothGatt gatt) {
                synchronized (state) {
                    state.setValue(new byte[] { (byte) (isOn() ? 0x31 : 0x30) });
                    app.onCharacteristicChanged(gatt, state);
                }
            }
        };
    }

    private static byte[] unstuff(byte[] stuffed) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int i = 0; i < stuffed.length - 2; i++) {
            frame.write(stuffed[i] == 0x0C ? 0 : stuffed[i] == 0x0E ? stuffed[++i] & 0x0F : stuffed[i]);
        }
        return frame.toByteArray();
    }

    private static byte[] stuff(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : frame) {
            if (b == 0) {
                out.write(0x0C);
            } else if (b == 0x08 || b >= 0x0A && b <= 0x0E && b != 0x0B) {
                out.write(0x0E);
                out.write(b | 0xF0);
            } else {
                out.write(b);
            }
        }
        out.write(0x0E);
        out.write(0x0E);
        return out.toByteArray();
    }

    private void exchange(byte[] frame, Consumer<byte[]> link) {
        List<byte[]> out;
        synchronized (this) {
            mLink = link;
            out = receive(frame);
        }
        for (byte[] answer : out) {
            link.accept(answer);
        }
    }

    /**
     * Null while a wait for card has no card to answer with.
     */
    private byte[] answer(int command, byte[] data, boolean prot) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = OK;
        switch (command) {
            case DEVICE_INFO:
                for (byte tag : data) {
                    int t = tag & 0xFF;
                    byte[] value = t == 0xC1 ? ByteBuffer.allocate(4).putInt(mFirmware).array()
                            : t == 0xC7 ? Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(mSerial << 2).array(), 2, 8)
                            : t == 0xCC ? new byte[] { (byte) mBattery } : null;
                    if (value != null) {
                        Card.tlv(out, t, value);
                    }
                }
                break;
            case DISPLAY_TEXT:
                mText = data;
                break;
            case POWER_OFF:
                mOn = false;
                mSession = 0;
                break;
            case SET_COM_PARAMS:
                break;
            case ECHO:
                for (int i = 0; i < ((data[0] & 0xFF) << 8 | data[1] & 0xFF); i++) {
                    out.write(data.length > 2 ? data[2 + i % (data.length - 2)] : 0);
                }
                break;
            case PREPARE_FILE_LOAD:
                mFileHeader = data;
                mFile = new ByteArrayOutputStream();
                break;
            case LOAD_FILE:
                if (mFile == null) {
                    status = REFUSED;
                    break;
                }
                mFile.write(data, 3, data.length - 3);
                if (data[0] == 1) {
                    byte[] image = mFile.toByteArray();
                    ByteBuffer header = ByteBuffer.wrap(mFileHeader);
                    mFile = null;
                    if (mFileHeader.length < 10 || header.getInt(4) != image.length
                            || (header.getShort(8) & 0xFFFF) != crc(image, 0, image.length)) {
                        status = FILE_CHECK_FAILED;
                    } else {
                        mFirmware = header.getInt(0);
                    }
                }
                break;
            case CARD_STATUS:
                out.write(mCard != null ? 1 : 0);
                break;
            case WAIT_FOR_CARD:
                if (mCard == null) {
                    return null;
                }
                out.write(1);
                break;
            case INIT_TRANSACTION:
                break;
            case ENTER_PROTECTED:
                mSession = mSessions++ % 0xFF + 1;
                out.write(mSession);
                break;
            case LEAVE_PROTECTED:
                mSession = 0;
                break;
            default:
                return prot ? Card.process(mCard, command, data) : Card.reply(command, Card.UNKNOWN, null);
        }
        return Card.reply(command, status, out.toByteArray());
    }

    private static byte[] frame(int sqn, boolean prot, int sec, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(payload.length >> 8 | (prot ? 0x80 : 0));
        out.write(payload.length);
        out.write(sqn);
        if (prot) {
            out.write(sec);
        }
        out.write(payload, 0, payload.length);
        if (prot) {
            int mac = crc(payload, 0, payload.length);
            out.write(mac >> 8);
            out.write(mac);
            out.write(payload.length >> 8);
            out.write(payload.length);
        }
        byte[] bytes = out.toByteArray();
        int crc = crc(bytes, 1, bytes.length - 1);
        out.write(crc >> 8);
        out.write(crc);
        out.write(3);
        return out.toByteArray();
    }

    private static int crc(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
