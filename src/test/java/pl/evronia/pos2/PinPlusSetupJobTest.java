package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.readerlib.model.ConnectionMode;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.PinPlusDevice;

/**
 * J13 with J14: PIN+ setup over the cable, started by the first card checkout on a phone without Bluetooth LE: the
 * device stand-in answers on the Manchester link, the speed negotiation runs with the configuration the server serves
 * and stores its dividers, the success screen ends the setup, and the checkout then finds the reader.
 */
public class PinPlusSetupJobTest extends AppRig {

    private final PinPlusDevice device = new PinPlusDevice(123456789L, 0x01021008, 90);

    @After
    public void unplug() {
        NativeManchesterWrapper.sDevice = null;
    }

    @Test
    public void setsUpTheCableReaderAndTheCheckoutFindsIt() throws Exception {
        plugCable(this, device);
        Activity checkout = PinPlusPaymentJobTest.openCardPayment(this);
        await("the setup", () -> shadowOf(checkout).peekNextStartedActivity() != null);
        Intent started = shadowOf(checkout).peekNextStartedActivity();
        PinPlusSetupActivity setup = follow(checkout);
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(checkout);
        instrumentation.callActivityOnStop(checkout);

        assertEquals(setup.getString(com.fenvevo.merchant.R.string.sumup_pp_setup_mode_to_cable),
                text(setup, com.fenvevo.merchant.R.id.tv_status));
        PinPlusPaymentJobTest.click(setup, setup.getString(com.fenvevo.merchant.R.string.pp_btn_connect_generic));
        await("the success screen", () -> texts(setup).contains(setup.getString(com.fenvevo.merchant.R.string.sumup_pp_setup_connected)));
        ManchesterPreferences negotiated = CoreState.Instance().getUserPreferences().getManchesterPreferences();
        assertEquals(10, negotiated.getRxDivider());
        assertEquals(8, negotiated.getTxDivider());
        PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        assertEquals(ConnectionMode.CABLE, preferences.getPinPlusGmxConnectionMode());
        assertTrue(preferences.getPinPlusUsesManchesterLib());
        PinPlusPaymentJobTest.click(setup, setup.getString(com.fenvevo.merchant.R.string.pp_btn_finish));
        await("the setup to finish", setup::isFinishing);

        shadowOf(checkout).receiveResult(started, Activity.RESULT_OK, null);
        instrumentation.callActivityOnRestart(checkout);
        instrumentation.callActivityOnStart(checkout);
        instrumentation.callActivityOnResume(checkout);
        await("the checkout asking the reader for the card", () -> "Insert card".equals(new String(device.getDisplayText(), StandardCharsets.US_ASCII)));
    }

    /**
     * A phone without Bluetooth LE, the microphone allowed, the device stand-in on the Manchester cable and the speed
     * configuration on the server.
     */
    static void plugCable(AppRig rig, PinPlusDevice device) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NativeManchesterWrapper.sDevice = device.manchester();
        rig.server.speedConfigurations.put("devices", new JSONObject()).put("configurations", new JSONObject().put("default",
                new JSONObject("{rx_start:20,tx_start:20,rx_target:10,tx_target:8,use_voice_rec:false,description:'cable'}")));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
    }
}
