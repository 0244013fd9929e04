/*
 * Runs the reader library's Datecs detection and device classes against the AudioChipReader set in
 * AudioReaderManager.sDevice. Detection picks a device class from the reader's name. The TRRS
 * device then reports its info, reads a card and loads a firmware image, and a second detection
 * sees the new version. Listener callbacks are recorded into mCalls by a dynamic proxy and taken
 * in order by next(), so each step checks the callback it expects before the next step starts.
 */
package com.fenvevo.readerlib.datecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.AudioChipReader;
import standin.device.Card;

/**
 * Detection by name, card reading and firmware update of the audio chip reader, run by the reader
 * library's Datecs classes against a reader stand-in on the jack.
 */
@RunWith(RobolectricTestRunner.class)
public class DatecsReaderTest {

    /**
     * Each entry is a callback name paired with its argument array. The blocking queue lets next()
     * wait until a callback has been added.
     */
    private final BlockingQueue<Object[]> mCalls = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        // The static device and the manager are cleared so that nothing carries over into another
        // test.
        AudioReaderManager.sDevice = null;
        CardReaderManager.destroy();
    }

    @Test
    public void detectsReadsCardAndUpdatesFirmware() throws Exception {
        // ThreadEnforcer.ANY lets the Otto bus accept posts from any thread, not only the main
        // one.
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), new Bus(ThreadEnforcer.ANY));
        // The broadcast is sticky, so the plugged-with-microphone state stays available to a
        // receiver registered after this call.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
        // An EMV-R reader must be detected as DatecsEmvChipReaderDevice, and SCR-R below as
        // DatecsTRRSChipReaderDevice.
        AudioReaderManager.sDevice = new AudioChipReader("EMV-R", "1.0.2", "E1", 70);
        assertTrue(detect() instanceof DatecsEmvChipReaderDevice);
        AudioChipReader reader = new AudioChipReader("SCR-R", "1.0.2", "S77", 64);
        AudioReaderManager.sDevice = reader;
        DatecsTRRSChipReaderDevice device = (DatecsTRRSChipReaderDevice) detect();
        CardReaderDeviceInfo info = device.getDeviceInfo();
        assertEquals("S77", info.getSerialNumber());
        assertEquals(64, info.getBatteryLevel());
        // The firmware string 1.0.2 is reported as 102.
        assertEquals(Integer.valueOf(102), info.getFirmwareVersionInt());

        // start must return true, then report onStarted followed by onReady.
        assertTrue(device.start((CardReaderDevice.OnCardReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CardReaderDevice.OnCardReaderListener.class }, (proxy, method, args) -> {
                    mCalls.add(new Object[] { method.getName(), args });
                    return null;
                })));
        next("onStarted");
        next("onReady");
        // Reading with no card inserted answers with onError, whose third argument carries error
        // code 9.
        device.readCard();
        assertEquals(9, ((ReaderError) next("onError")[2]).getErrorCode());
        reader.insertCard(new Card("5413330089020011", "CARD HOLDER", 3, 29));
        device.readCard();
        // onReadComplete's second argument is the CardInfo. Its month 3 and year 29 come from the
        // inserted Card, and getData must equal exactly the ASCII bytes given.
        CardReaderDevice.CardInfo card = (CardReaderDevice.CardInfo) next("onReadComplete")[1];
        assertEquals("5413330089020011", card.getCard());
        assertEquals(3, card.getMonth());
        assertEquals(29, card.getYear());
        assertArrayEquals("5413330089020011=2903201".getBytes(StandardCharsets.US_ASCII), card.getData());

        // A 1200-byte image is wrapped as an SCR-R firmware file for version 1.1.0 and parsed back
        // by getFirmwareFileInformation before updateFirmware runs.
        byte[] image = new byte[1200];
        device.updateFirmware(device.getFirmwareFileInformation(
                new ByteArrayInputStream(AudioChipReader.firmwareFile("SCR-R", "1.1.0", image))));
        int[] sent = new int[3];
        for (int i = 0; i < 3; i++) {
            sent[i] = ((UpdateDatecsFirmwareInfo) next("onUpdateFirmwareInfo")[1]).getBytesSent();
        }
        // Progress counts are cumulative in 512-byte steps: 512, 1024, and then the last 176 bytes
        // bring the total to 1200.
        assertArrayEquals(new int[] { 512, 1024, 1200 }, sent);
        device.stop();
        next("onStopped");
        // After stop, a fresh detection reads 1.1.0 as 110.
        assertEquals(Integer.valueOf(110), detect().getDeviceInfo().getFirmwareVersionInt());
    }

    private static CardReaderDevice detect() {
        // A new detector is built on each call against the manager set up by Init, and the test
        // fails at once if no device is found.
        CardReaderDevice device = new DatecsReaderDetector(RuntimeEnvironment.getApplication(), CardReaderManager.getInstance())
                .getConnectedDevice();
        assertNotNull(device);
        return device;
    }

    private Object[] next(String callback) throws InterruptedException {
        // Waits at most 10 seconds. A timeout gives null, which fails with the expected callback
        // name as the message.
        Object[] call = mCalls.poll(10, TimeUnit.SECONDS);
        assertNotNull(callback, call);
        assertEquals(callback, call[0]);
        return (Object[]) call[1];
    }
}
