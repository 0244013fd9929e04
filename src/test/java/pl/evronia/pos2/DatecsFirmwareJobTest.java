package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.FirmwareInfoReceivedEvent;
import com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController;
import com.fenvevo.merchant.events.ShowFirmwareUpdateButtonEvent;
import com.fenvevo.merchant.events.ShowFirmwareVersionEvent;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.device.AudioChipReader;

/**
 * J21: firmware update of the audio card-reading reader. Nothing in the SDK starts
 * DatecsFirmwareUpdateController and nothing shows its events, so the test plays the host screen:
 * it takes the controller from the object graph, shows its events and presses its update button.
 */
public class DatecsFirmwareJobTest extends AppRig {

    private final List<String> mShown = new ArrayList<>();
    private final List<Integer> mSent = new ArrayList<>();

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
        server.files.put("/fw/scr-110.bin", AudioChipReader.firmwareFile("SCR-R", "1.1.0", image));
        server.firmware.put(new JSONObject().put("firmware_url", server.url() + "fw/scr-110.bin").put("firmware_vsn_int", 110));
        click(launcher, R.id.login);
        LoginActivity login = follow(launcher);
        type(login, com.fenvevo.merchant.R.id.email, EMAIL);
        type(login, com.fenvevo.merchant.R.id.password, PASSWORD);
        click(login, com.fenvevo.merchant.R.id.btn_log_in);
        await("the login", login::isFinishing);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ReaderLibManager readers = CoreState.Instance().get(ReaderLibManager.class);
        DatecsFirmwareUpdateController controller = CoreState.Instance().get(DatecsFirmwareUpdateController.class);
        CoreState.getBus().register(this);
        readers.addListener("test", new EventDispatcher.kcEventListener() {
            @Override
            public void onEvent(kcEvent event) {
                mSent.add(((FirmwareInfoReceivedEvent) event).getBytesSent());
            }

            @Override
            public void registerListeners() {
            }

            @Override
            public void unRegisterListeners() {
            }
        }, FirmwareInfoReceivedEvent.class);
        controller.init(new ContextThemeWrapper(launcher, com.fenvevo.merchant.R.style.SumUpTheme));
        controller.registerListeners();
        readers.installHotPlugListener();
        AudioReaderManager.sDevice = new AudioChipReader("SCR-R", "1.0.2", "S7", 64);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
        await("the update button", () -> mShown.contains("button true"));

        controller.downloadAndUpdateFirmware();
        String success = launcher.getString(com.fenvevo.merchant.R.string.support_datecs_charge_reader_details);
        await("the end of the update", () -> ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).contains(success));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(512, 1024, 1200, 1200), mSent);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the new version", () -> mShown.contains("version 1.1.0"));
        assertEquals(Arrays.asList("version 1.0.2", "button false", "button true", "version 1.1.0", "button false"), mShown);
    }

    @Subscribe
    public void onVersion(ShowFirmwareVersionEvent event) {
        mShown.add("version " + event.getFirmwareVersion());
    }

    @Subscribe
    public void onUpdateButton(ShowFirmwareUpdateButtonEvent event) {
        mShown.add(event.toString().contains("true") ? "button true" : "button false");
    }
}
