/*
 * Checks the PIN+ link layer of the reader library under Robolectric: framing and CRC of one
 * message, TLV parsing of a device-info reply, chunk reassembly by the two input cache managers,
 * and whole device-info exchanges through PinPlusAdapter and TransportController. The exchange
 * tests put a lambda in the static NativeManchesterWrapper.sDevice, which sees each frame the
 * adapter writes and pushes replies back through link.onReceived. The tests also move the main
 * looper's clock on with idleFor so that queued work and timers run. CardReaderManager must be
 * initialised with a Bus before the adapter is built, and tearDown clears the hook and destroys
 * the manager so that no static state reaches the next test.
 */
package com.fenvevo.readerlib.pinplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.model.PinPlusUnsolicitedMessage;
import com.fenvevo.readerlib.pinplus.util.BtSmartGmxEncodeUtil;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PIN+ framing, CRC and TLV parsing, and device-info exchanges over the cable link with a reader
 * that misses the first frame, and with one that sends a notification before its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPlusLinkTest {

    // Reply to the device info command: module 01, command 01, status 0000, then C1 (SVPP version),
    // C7 (serial) and CC (battery) as TLV.
    private static final String DEVICE_INFO_REPLY = "0011000101" + "0000" + "C10401021008" + "C7020123" + "CC0155";

    @After
    public void tearDown() {
        // sDevice and the CardReaderManager singleton are static, so both are reset after every
        // test; otherwise a hook from one exchange test would keep answering frames written by the
        // next.
        NativeManchesterWrapper.sDevice = null;
        CardReaderManager.destroy();
    }

    @Test
    public void frameRoundTripsAndCrcIsChecked() {
        // Frames the bare device-info command with sequence number 7; the assertions below check
        // that the frame opens with STX and closes with ETX.
        byte[] framed = Utils.getFramedCommand(PinPlusAdapter.getCommandGetDeviceInfo(), 7);
        assertEquals(BaseMessage.STX, framed[0]);
        assertEquals(BaseMessage.ETX, framed[framed.length - 1]);

        // Parsing the framed bytes must give back the sequence number 7 passed to
        // getFramedCommand, with module and command both 0x01.
        BaseMessage message = new BaseMessage(framed, true);
        assertEquals(7, message.getSequenceNumber());
        assertEquals(0x01, message.getModuleId());
        assertEquals(0x01, message.getCommandId());

        // Flipping one bit of the byte before ETX must make BaseMessage throw
        // PinPlusParseErrorException; reaching the throw on the next lines means the damaged frame
        // was accepted.
        framed[framed.length - 2] ^= 0x01;
        try {
            new BaseMessage(framed, true);
            throw new AssertionError("CRC mismatch not detected");
        } catch (PinPlusParseErrorException expected) {
        }
    }

    @Test
    public void deviceInfoTlvIsParsed() {
        // The reply is framed and then unframed, so the bytes handed to ReaderResponse have been
        // through the same removeFrame step as received data.
        byte[] reply = Utils.removeFrame(Utils.getFramedCommand(HexUtils.stringToBytes(DEVICE_INFO_REPLY), 3));
        PinPlusDeviceInfo info = new PinPlusDeviceInfo(new ReaderResponse(reply));
        // parameters() sets CABLE, and the assertion on getConnectionMode expects that mode back.
        CardReaderDeviceInfo deviceInfo = info.getCardReaderDeviceInfo(parameters());

        // Expected values come from the TLV fields of DEVICE_INFO_REPLY: CC 01 55 gives battery
        // 0x55, C1 04 01021008 gives firmware 0x01021008, and C7 02 0123 gives serial bytes 01 23.
        assertEquals(0x55, info.getBatteryStatePercent());
        assertEquals(Integer.valueOf(0x01021008), deviceInfo.getFirmwareVersionInt());
        assertEquals(ConnectionMode.CABLE, deviceInfo.getConnectionMode());
        assertArrayEquals(new byte[] { 0x01, 0x23 }, info.getTerminalSerialNumber());
    }

    @Test
    public void cacheManagersJoinChunksIntoFrames() {
        final List<byte[]> received = new ArrayList<>();
        // Collects every completed message; both cache managers below share this listener, so the
        // indexes in received run on across them.
        CacheManager.MessageCompleteListener listener = new CacheManager.MessageCompleteListener() {
            @Override
            public void onMessageComplete(byte[] message) {
                received.add(message);
            }
        };
        byte[] frame = Utils.getFramedCommand(HexUtils.stringToBytes(DEVICE_INFO_REPLY), 3);

        // GMX path: the frame is encoded and fed in two chunks split at byte 5, and exactly one
        // completed message must come out once both have arrived.
        CacheManager gmx = new GmxInputCacheManager(listener);
        byte[] encoded = BtSmartGmxEncodeUtil.encode(frame, true);
        gmx.addChunk(Arrays.copyOfRange(encoded, 0, 5));
        gmx.addChunk(Arrays.copyOfRange(encoded, 5, encoded.length));
        assertEquals(1, received.size());
        // The completed message is still encoded; after decoding, only its first frame.length
        // bytes are compared here, and the next test checks the full decoded length.
        assertArrayEquals(frame, Arrays.copyOf(BtSmartGmxEncodeUtil.decode(received.get(0)), frame.length));

        // Air path with raw frames: two frames back to back, split after 4 bytes, must give two
        // separate messages, bringing the total to 3 with the GMX message still at index 0.
        CacheManager air = new AirInputCacheManager(listener);
        byte[] twoFrames = Utils.concatByteArrays(frame, frame);
        air.addChunk(Arrays.copyOfRange(twoFrames, 0, 4));
        air.addChunk(Arrays.copyOfRange(twoFrames, 4, twoFrames.length));
        assertEquals(3, received.size());
        assertArrayEquals(frame, received.get(1));
        assertArrayEquals(frame, received.get(2));
    }

    @Test
    public void gmxFrameWithFinalMarkerDecodesToExactlyTheFrame() {
        byte[] frame = Utils.getFramedCommand(HexUtils.stringToBytes(DEVICE_INFO_REPLY), 3);
        // Unlike the chunk test, this compares the whole decoded output, so decode must return
        // exactly the original frame with nothing after it when encode was called with true.
        assertArrayEquals(frame, BtSmartGmxEncodeUtil.decode(BtSmartGmxEncodeUtil.encode(frame, true)));
    }

    @Test
    public void deviceInfoExchangeResendsAfterMissingAck() {
        // The adapter's transport needs CardReaderManager set up first; ThreadEnforcer.ANY lets
        // the bus be posted to from any thread.
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), new Bus(ThreadEnforcer.ANY));
        final List<byte[]> sent = new ArrayList<>();
        // The reader stand-in misses the first frame, then acknowledges and answers with the same
        // sequence number.
        NativeManchesterWrapper.sDevice = (frame, link) -> {
            sent.add(frame);
            // Returning with no reply on the first call leaves that command unacknowledged, which
            // is what makes the transport send it again.
            if (sent.size() == 1) {
                return;
            }
            // frame[3] is read as the sequence number of the written frame, and both replies reuse
            // it so they match the request that is waiting.
            int sqn = frame[3] & 0xFF;
            link.onReceived(0, Utils.getFramedCommand(HexUtils.stringToBytes("0004008001" + "0000"), sqn));
            link.onReceived(0, Utils.getFramedCommand(HexUtils.stringToBytes(DEVICE_INFO_REPLY), sqn));
        };
        // One-element arrays let the anonymous listeners set values that the test reads
        // afterwards.
        final boolean[] ready = new boolean[1];
        PinPlusAdapter adapter = new PinPlusAdapter(RuntimeEnvironment.getApplication(), parameters(),
                new TransportController.TransportControllerListener() {
                    @Override
                    public void onTransportReady() {
                        ready[0] = true;
                    }

                    @Override
                    public void onTransportError(PinPlusReaderError error) {
                        throw new AssertionError(error.toString());
                    }
                });
        // One second of looper time lets the transport finish starting and call onTransportReady.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ready[0]);

        final byte[][] result = new byte[1][];
        adapter.getDeviceInfo(new OnReaderResponse(ReaderCommandType.DeviceInfo) {
            @Override
            public void onResult(byte[] response) {
                result[0] = response;
            }

            @Override
            public void onError(PinPlusReaderError error) {
                throw new AssertionError(error.toString());
            }
        });
        // The first frame gets no reply, so no result can exist before the looper runs the resend.
        assertNull(result[0]);
        // Five seconds of looper time is enough for the missing-acknowledgement wait to run out
        // and for the resend to be answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Exactly two writes, the dropped one and one identical resend, both carrying sequence
        // number 1 at frame[3]: the resend does not take a new number.
        assertEquals(2, sent.size());
        assertArrayEquals(sent.get(0), sent.get(1));
        assertEquals(1, sent.get(0)[3]);
        assertNotNull(result[0]);
        assertTrue(Utils.responseSuccessful(result[0]));
        assertEquals(0x55, new PinPlusDeviceInfo(new ReaderResponse(result[0])).getBatteryStatePercent());
        // After the answer the transport must be back in IDLE, ready for another command.
        assertEquals(TransportState.IDLE, TransportController.getInstance().getTransportState());
        adapter.stop();
    }

    @Test
    public void notificationDuringAnExchangeGoesToTheBusAndTheAnswerToTheCaller() {
        Bus bus = new Bus(ThreadEnforcer.ANY);
        final List<PinPlusUnsolicitedMessage> notifications = new ArrayList<>();
        // Otto finds the @Subscribe method on this anonymous object and calls it for each
        // PinPlusUnsolicitedMessage posted to the bus handed to CardReaderManager.
        bus.register(new Object() {
            @Subscribe
            public void on(PinPlusUnsolicitedMessage message) {
                notifications.add(message);
            }
        });
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), bus);
        final List<byte[]> sent = new ArrayList<>();
        // Between its acknowledgement and its answer the reader tells of notification 02 (module 81).
        NativeManchesterWrapper.sDevice = (frame, link) -> {
            // Every frame is answered at once with acknowledgement, notification and answer, all
            // with the request's sequence number, so the notification arrives while the exchange
            // is still open.
            sent.add(frame);
            int sqn = frame[3] & 0xFF;
            link.onReceived(0, Utils.getFramedCommand(HexUtils.stringToBytes("0004008001" + "0000"), sqn));
            link.onReceived(0, Utils.getFramedCommand(HexUtils.stringToBytes("000300810102"), sqn));
            link.onReceived(0, Utils.getFramedCommand(HexUtils.stringToBytes(DEVICE_INFO_REPLY), sqn));
        };
        PinPlusAdapter adapter = new PinPlusAdapter(RuntimeEnvironment.getApplication(), parameters(),
                new TransportController.TransportControllerListener() {
                    @Override
                    public void onTransportReady() {
                    }

                    @Override
                    public void onTransportError(PinPlusReaderError error) {
                        throw new AssertionError(error.toString());
                    }
                });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final byte[][] result = new byte[1][];
        adapter.getDeviceInfo(new OnReaderResponse(ReaderCommandType.DeviceInfo) {
            @Override
            public void onResult(byte[] response) {
                result[0] = response;
            }

            @Override
            public void onError(PinPlusReaderError error) {
                throw new AssertionError(error.toString());
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // A single write shows that the notification in the middle did not count as a missing
        // answer; it reached the bus with id 2 while the answer still reached onResult.
        assertEquals(1, sent.size());
        assertEquals(1, notifications.size());
        assertEquals(2, notifications.get(0).getNotificationId());
        assertEquals(0x55, new PinPlusDeviceInfo(new ReaderResponse(result[0])).getBatteryStatePercent());
        assertEquals(TransportState.IDLE, TransportController.getInstance().getTransportState());
        adapter.stop();
    }

    /**
     * A cable-connected GMX reader with Manchester coding on; the TLV test and both adapter tests
     * use this same setup.
     */
    private static ReaderParameters parameters() {
        return new ReaderParameters.Builder().setReaderType(ReaderType.PINPLUS_GMX)
                .setConnectionMode(ConnectionMode.CABLE).setUseManchester(true).create();
    }
}
