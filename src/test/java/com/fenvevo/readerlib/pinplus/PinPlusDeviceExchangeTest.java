/*
 * Sends PIN+ commands through PinPlusAdapter over a Manchester cable transport to the
 * PinPlusDevice set in NativeManchesterWrapper.sDevice. Robolectric's main looper is stepped so
 * that queued work runs. exchange() issues one command and idles the looper to collect its reply.
 * waitForCard is instead left pending, answered once a card is inserted, and ended by the timeout
 * status after the clock is advanced. Transport and reader errors throw AssertionError from their
 * listeners, so a failed exchange stops the test.
 */
package com.fenvevo.readerlib.pinplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.Card;
import standin.device.PinPlusDevice;

/**
 * The reader library's device info, card status, wait for card (answered late, and timed out
 * through the NACK) and file load exchanges over the Manchester cable, with a PIN+ device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPlusDeviceExchangeTest {

    /**
     * Reader type, cable connection and the Manchester flag, shared by the adapter and by the
     * device-info conversion.
     */
    private static final ReaderParameters PARAMETERS = new ReaderParameters.Builder().setReaderType(ReaderType.PINPLUS_GMX)
            .setConnectionMode(ConnectionMode.CABLE).setUseManchester(true).create();

    /**
     * The serial number, firmware version and battery level that the device reports back.
     */
    private final PinPlusDevice mDevice = new PinPlusDevice(123456789L, 0x01021008, 80);

    @After
    public void tearDown() {
        // The static device and the manager are cleared so that the next test starts without them.
        NativeManchesterWrapper.sDevice = null;
        CardReaderManager.destroy();
    }

    @Test
    public void deviceInfoCardStatusWaitForCardAndFileLoad() {
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), new Bus(ThreadEnforcer.ANY));
        NativeManchesterWrapper.sDevice = mDevice.manchester();
        final PinPlusAdapter adapter = new PinPlusAdapter(RuntimeEnvironment.getApplication(), PARAMETERS,
                new TransportController.TransportControllerListener() {
                    @Override
                    public void onTransportReady() {
                    }

                    @Override
                    public void onTransportError(PinPlusReaderError error) {
                        // A transport error fails the test from inside the listener.
                        throw new AssertionError(error.toString());
                    }
                });
        // Advances the paused main looper by one second so the adapter's transport setup can run
        // before any command is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Registers the card-status and card-wait commands that the adapter sends for cardStatus
        // and waitForCard.
        adapter.setUnprotectedCommands(Arrays.asList(command(UnprotectedCommand.Type.CardStatus, "0002000301"),
                command(UnprotectedCommand.Type.CardWait, "0002000302")));

        CardReaderDeviceInfo info = new PinPlusDeviceInfo(new ReaderResponse(exchange(adapter::getDeviceInfo)))
                .getCardReaderDeviceInfo(PARAMETERS);
        // The serial 123456789 is padded to twelve digits with three leading zeros.
        assertEquals("000123456789", info.getSerialNumber());
        assertEquals(Integer.valueOf(0x01021008), info.getFirmwareVersionInt());
        assertEquals(80, info.getBatteryLevel());

        // No card is inserted yet, so the status reports none.
        assertFalse(Utils.cardDetected(exchange(adapter::cardStatus), false));

        final byte[][] late = new byte[1][];
        // No looper idle follows this call, so nothing has answered yet.
        adapter.waitForCard(callback(response -> late[0] = response));
        assertNull(late[0]);
        // Inserting the card must deliver the pending answer without idling the looper, and a
        // status check after that sees the card.
        mDevice.insertCard(new Card("4761739001010010", "CARD HOLDER", 12, 30));
        assertTrue(Utils.cardStatusOk(late[0], false));
        assertTrue(Utils.cardDetected(exchange(adapter::cardStatus), false));

        mDevice.insertCard(null);
        adapter.waitForCard(callback(response -> late[0] = response));
        // With the card removed, the wait stays open. Advancing the clock by three seconds must
        // end it with the timeout status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Utils.isCommandStatusTimeout(late[0], false));

        // The 600-byte image goes as a header first, then 512 bytes, then the remaining 88 bytes
        // marked as last.
        byte[] image = new byte[600];
        Arrays.fill(image, (byte) 0x5A);
        assertTrue(Utils.responseSuccessful(exchange(r -> adapter.prepareFileLoad(PinPlusDevice.fileHeader(0x01030000, image), r))));
        assertTrue(Utils.responseSuccessful(exchange(r -> adapter.loadFile(Arrays.copyOf(image, 512), false, r))));
        assertTrue(Utils.responseSuccessful(exchange(r -> adapter.loadFile(Arrays.copyOfRange(image, 512, 600), true, r))));
        info = new PinPlusDeviceInfo(new ReaderResponse(exchange(adapter::getDeviceInfo))).getCardReaderDeviceInfo(PARAMETERS);
        // The version from the file header replaces the earlier one, and the transport must be
        // back to IDLE.
        assertEquals(Integer.valueOf(0x01030000), info.getFirmwareVersionInt());
        assertEquals(TransportState.IDLE, TransportController.getInstance().getTransportState());
        adapter.stop();
    }

    private static UnprotectedCommand command(UnprotectedCommand.Type type, String hex) {
        // Two hex characters make each byte, so hex must have an even length.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new UnprotectedCommand(type, Base64.getEncoder().encodeToString(bytes), 1000);
    }

    private static byte[] exchange(Consumer<OnReaderResponse> command) {
        final byte[][] result = new byte[1][];
        command.accept(callback(response -> result[0] = response));
        // idle runs every task already due on the main looper, so a reply posted there is in
        // result when the call returns. With no reply, null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private static OnReaderResponse callback(final Consumer<byte[]> onResult) {
        return new OnReaderResponse(null) {
            @Override
            public void onResult(byte[] response) {
                onResult.accept(response);
            }

            @Override
            public void onError(PinPlusReaderError error) {
                // Any reader error fails the exchange at once, instead of leaving a null reply to
                // be checked.
                throw new AssertionError(error.toString());
            }
        };
    }
}
