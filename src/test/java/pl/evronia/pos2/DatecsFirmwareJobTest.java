/*
 * Drives the reader firmware update through the launcher under Robolectric. The test first gives
 * the merchant server one firmware file and an offer for it, then logs in, grants the microphone
 * permission, opens the firmware screen and plugs a reader in through a sticky headset-plug
 * broadcast. It then waits for the update button, runs the update, confirms the success dialog,
 * and checks the new version, the hidden button and that exactly one success dialog was shown. The
 * unplug hook runs before and after each test, so no reader or library state carries over.
 */
package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.device.AudioChipReader;

/**
 * J21: firmware update of the audio card-reading reader from the launcher: its button sets the update going, the
 * plugged-in reader's version shows, the update button writes the offered firmware and the new version shows.
 */
public class DatecsFirmwareJobTest extends AppRig {

    /**
     * Clearing the static reader and destroying the reader library on both sides of a test keeps a
     * reader left by one test from being seen when the next one starts.
     */
    @Before
    @After
    public void unplug() {
        AudioReaderManager.sDevice = null;
        ReaderLibManager.destroy();
    }

    @Test
    public void writesTheOfferedFirmwareToTheReader() throws Exception {
        merchant.details.getJSONObject("settings").put("checkout_preference_id", 3);
        byte[] image = new byte[1200];
        // The offered file is labelled 1.1.0 and the offer carries 110, matching the version text
        // the test expects after the update.
        server.files.put("/fw/scr-110.bin", AudioChipReader.firmwareFile("SCR-R", "1.1.0", image));
        // The URL points at the file just registered, so the app downloads it from the same local
        // server.
        server.firmware.put(new JSONObject().put("firmware_url", server.url() + "fw/scr-110.bin").put("firmware_vsn_int", 110));
        login();

        // Granted before the button is pressed, so the firmware screen does not stop on a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(launcher, R.id.reader_firmware);
        // The reader object is set before the plug broadcast; the broadcast is sticky, so a
        // receiver registered later still gets the plugged state with a microphone.
        AudioReaderManager.sDevice = new AudioChipReader("SCR-R", "1.0.2", "S7", 64);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
        await("the update button", () -> launcher.findViewById(R.id.reader_firmware_update).isShown());
        assertEquals("Reader firmware: 1.0.2", text(launcher, R.id.reader_firmware_version));

        click(launcher, R.id.reader_firmware_update);
        String success = launcher.getString(com.fenvevo.merchant.R.string.support_datecs_charge_reader_details);
        // Polls until the latest dialog is showing and the texts collected from its view tree
        // include the success message.
        await("the end of the update", () -> ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).contains(success));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the new version", () -> "Reader firmware: 1.1.0".equals(text(launcher, R.id.reader_firmware_version)));
        assertEquals(View.GONE, launcher.findViewById(R.id.reader_firmware_update).getVisibility());
        // Counts every shown dialog that carries the success text, so showing the success dialog
        // twice fails the test.
        int successes = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            successes += texts(dialog.getWindow().getDecorView(), new ArrayList<>()).contains(success) ? 1 : 0;
        }
        assertEquals(1, successes);
    }
}
