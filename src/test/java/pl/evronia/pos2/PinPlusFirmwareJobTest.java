package pl.evronia.pos2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectionSuccessFragment;
import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Card;
import standin.device.PinPlusDevice;

/**
 * J15: the firmware the server offers for the reader just set up is downloaded from the stand-in and uploaded in
 * blocks to the device stand-in, which installs it; the reconnected reader reports the new version.
 */
public class PinPlusFirmwareJobTest extends PinPlusSetupRig {

    private static final int NEW_VERSION = 0x01030000;
    private static final byte[] IMAGE = new byte[1300];

    static {
        Arrays.fill(IMAGE, (byte) 0x3C);
    }

    @Test
    public void uploadsTheOfferedFirmwareAndReconnects() throws Exception {
        List<FirmwareFileLoadUpdateEvent> updates = new ArrayList<>();
        CoreState.getBus().register(new Object() {
            @Subscribe
            public void on(FirmwareFileLoadUpdateEvent update) {
                updates.add(update);
            }
        });
        acceptOfferedUpdate(IMAGE);
        awaitVersion("1.3.0.0");
        // The progress counts the bytes sent, so it ends at 100 with no time left below zero.
        assertFalse(updates.isEmpty());
        for (FirmwareFileLoadUpdateEvent update : updates) {
            assertTrue(updates.toString(), update.getProgressPercent() <= 100 && update.getEstimatedRemainingTimeMs() >= 0);
        }
    }

    /** J15's failure: the reader's check of the uploaded file fails; the failure screen offers a retry, the reader is off. */
    @Test
    public void showsTheFailureScreenWhenTheReaderRejectsTheFile() throws Exception {
        acceptOfferedUpdate(Arrays.copyOf(IMAGE, IMAGE.length - 1));
        String failed = setup.getString(com.fenvevo.merchant.R.string.pp_setup_text_firmware_update_failed);
        await("the failure screen", () -> texts(setup).contains(failed));
        assertTrue(texts(setup).contains(setup.getString(com.fenvevo.merchant.R.string.pp_btn_fw_retry)));
        assertFalse(device.isOn());
    }

    /**
     * J15 from the launcher: the checkout of a payment finds the update and leaves it to the launcher, whose offer opens
     * the setup in its firmware update mode; once told, the user isn't offered it again.
     */
    @Test
    public void installsTheUpdateThatAPaymentFoundFromTheLaunchersOffer() throws Exception {
        serveUpdate(IMAGE);
        Activity checkout = openReadCard();
        await("the reader asking for the card", () -> device.getDisplayText() != null);
        device.insertCard(new Card("4761739001010010", "ANNA NOWAK", 12, 30));
        await("the receipt screen", () -> texts(checkout).contains("Payment successful"));
        click(checkout, "Skip");
        await("the checkout to finish", checkout::isFinishing);
        result(checkout);
        instrumentation.callActivityOnPause(launcher);
        instrumentation.callActivityOnResume(launcher);
        assertTrue(launcher.findViewById(R.id.pin_plus_update).isShown());
        click(launcher, R.id.pin_plus_update);
        setup = follow(launcher);
        awaitVersion("1.3.0.0");
        instrumentation.callActivityOnPause(launcher);
        instrumentation.callActivityOnResume(launcher);
        assertFalse(launcher.findViewById(R.id.pin_plus_update).isShown());
    }

    /** Serves the image with the signature of signedImage. */
    private void serveUpdate(byte[] signedImage) throws Exception {
        server.files.put("/fw/pinplus.bin", IMAGE);
        server.files.put("/fw/pinplus.sig", PinPlusDevice.fileHeader(NEW_VERSION, signedImage));
        server.firmware.put(new JSONObject().put("firmware_url", "@@fw/pinplus.bin").put("signature_url", "@@fw/pinplus.sig")
                .put("firmware_vsn_int", NEW_VERSION));
    }

    /** Sets up the cable reader from the first card checkout and accepts the update the setup offers. */
    private void acceptOfferedUpdate(byte[] signedImage) throws Exception {
        serveUpdate(signedImage);
        plugCable();
        openSetup();
        click(setup, setup.getString(com.fenvevo.merchant.R.string.pp_btn_connect_generic));

        // the progress dialog of the update check comes first; the offer is the one with a positive button
        await("the update offered", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The reader's reboot after the upload takes 8 s of the main thread's clock: runs it five times as fast. */
    private void awaitVersion(String version) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !version.equals(version(setup)); Thread.sleep(10)) {
            assertTrue("timed out waiting for the reconnected reader with the new firmware: " + texts(setup), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The firmware version the success screen shows, or null while it isn't shown. */
    private static String version(PinPlusSetupActivity setup) {
        for (Fragment fragment : setup.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PinPlusConnectionSuccessFragment && fragment.isResumed()) {
                return fragment.getArguments().getString(PinPlusConnectionSuccessFragment.EXTRA_FIRMWARE_VERSION);
            }
        }
        return null;
    }
}
