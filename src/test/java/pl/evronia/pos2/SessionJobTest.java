/*
 * Drives the launcher's prepare, clear-settings and log-out buttons against the app and the
 * merchant server, and checks the card reader, stored preferences and session state each one
 * leaves behind. Every test collects into tones the audio buffers that Robolectric's shadow audio
 * track reports, so the sounds the app plays can be counted. The listener is added before each
 * test and removed after it, and the PIN+ device slot of the library is cleared at the same time.
 * The first test pays with a cable PIN+ so that a reader becomes known. It then checks that
 * prepare forgets that reader while playing exactly one buffer, and that prepare plays nothing
 * once the settings are cleared. The second test logs in, logs out twice, and checks that the
 * server refuses the old token and that the next payment opens an empty login screen.
 */
package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLoginWithAccessToken;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.JsonRpcHttpClient;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.pinplus.comm.YouTransactorAndroidLib;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import standin.device.PinPlusDevice;

/** J17 prepare for checkout, J19 clear card terminal settings and J18 log out, from the launcher. */
public class SessionJobTest extends AppRig {

    /**
     * Every buffer written to an AudioTrack during the test, in order: its size counts the sounds
     * played, and the entries hold their bytes.
     */
    private final List<byte[]> tones = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> tones.add(data);

    @Before
    public void listen() {
        // The listener list belongs to the ShadowAudioTrack class, not to this test, so the lambda
        // is registered per test and must be removed afterwards.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void unplug() {
        // Without this removal, the next test's tones would also be filled through this instance's
        // listener.
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // The device is held in a static field, so it is reset here to keep one test's PIN+ from
        // being found by the next test.
        YouTransactorAndroidLib.sDevice = null;
    }

    @Test
    public void prepareForgetsAndWakesTheReaderUntilTheSettingsAreCleared() throws Exception {
        // Before any login, prepare only logs its refusal and plays no tone.
        click(launcher, R.id.prepare);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "Log in first before calling prepareForCheckout()".equals(l.msg)));
        assertTrue(tones.isEmpty());

        // A PIN+ on the cable, found when a payment starts; the payment is then backed out of.
        PreferencesManager prefs = CoreState.Instance().getUserPreferences();
        // Turns the reader payment on in the settings the server answers login with, so the login
        // that follows sees it.
        merchant.details.getJSONObject("settings").put("reader_payment", "on");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prefs.setPinPlusGmxConnectionMode(ConnectionMode.CABLE);
        prefs.setPinPlusUsesManchesterLib(false);
        YouTransactorAndroidLib.sDevice = new PinPlusDevice(123456789L, 0x01021008, 90).youTransactor();
        // A sticky headset-plug broadcast with state 1 and microphone 1 tells the app that a
        // headset with a microphone is plugged into the jack.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
        type(launcher, R.id.amount, "12.50");
        type(launcher, R.id.currency, "PLN");
        // A fresh token granted by the server, so paying signs in with it instead of asking for a
        // password.
        type(launcher, R.id.access_token, server.token(merchant));
        click(launcher, R.id.pay);
        Activity login = follow(follow(launcher));
        // The token login answers asynchronously, so the test waits until the login screen starts
        // its next activity.
        await("the token login", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity load = follow(login);
        ReaderLibManager readers = CoreState.Instance().get(ReaderLibManager.class);
        // The reader library must report it can transmit to the PIN+ before the checkout screen is
        // expected.
        await("the reader ready", readers::isReadyToTransmit);
        await("the checkout screen", () -> shadowOf(load).peekNextStartedActivity() != null);
        Activity checkout = follow(load);
        // Backing out of checkout aborts the payment with result 2, but the reader remains known
        // to CardReaderManager, which is what prepare has to undo.
        checkout.onBackPressed();
        idle();
        assertTrue(result(checkout).startsWith("Result 2: Transaction aborted"));
        assertNotNull(CardReaderManager.getInstance().getDevice());

        // woken marks how many buffers were played before prepare, so the asserts below count only
        // the sound prepare plays.
        int woken = tones.size();
        click(launcher, R.id.prepare);
        assertNull(CardReaderManager.getInstance().getDevice());
        assertFalse(readers.isReadyToTransmit());
        assertEquals(woken + 1, tones.size());
        assertEquals(24000, tones.get(woken).length);

        // Bluetooth addresses for both PIN+ models are stored first, so the assertions can show
        // that clearing removes them.
        prefs.setPinPlusGmxBtSmartAddress("00:11:22:33:44:55");
        prefs.setPinPlusAirBtSmartAddress("00:11:22:33:44:66");
        click(launcher, R.id.clear_settings);
        assertNull(prefs.getPinPlusGmxBtSmartAddress());
        assertNull(prefs.getPinPlusAirBtSmartAddress());
        // Clearing also resets the cable mode that was set above, to NOT_SET.
        assertEquals(ConnectionMode.NOT_SET, prefs.getPinPlusGmxConnectionMode());
        // With no reader settings left, prepare plays nothing and the count stays at woken + 1.
        click(launcher, R.id.prepare);
        assertEquals(woken + 1, tones.size());
    }

    @Test
    public void logoutEndsTheSessionAndTheNextPaymentAsksForLogin() throws Exception {
        login();
        UserModel user = CoreState.Instance().get(UserModel.class);
        PreferencesManager prefs = CoreState.Instance().getUserPreferences();
        assertTrue(user.isLoggedIn());
        // The password hash stored at login, checked below to be gone after logout.
        assertNotNull(prefs.getHashedPassword());
        OrderModel order = OrderModel.Instance();
        String token = user.getAccessToken();

        click(launcher, R.id.logout);
        assertFalse(user.isLoggedIn());
        assertNull(user.getAccessToken());
        assertNull(prefs.getHashedPassword());
        assertNull(prefs.getEmailAddress());
        assertEquals("", user.APIInformation().getAffiliateKey());
        // Logout replaces the OrderModel singleton instead of keeping the earlier order.
        assertNotSame(order, OrderModel.Instance());
        // The old token is tried directly through the app's JSON-RPC client; the server answers
        // Invalid access token once auth.logout has removed the token, and that can happen after
        // the click returns, hence the wait.
        await("the server to refuse the old token", () -> CoreState.Instance().get(JsonRpcHttpClient.class)
                .callObject(new rpcActionLoginWithAccessToken(token)).toString().contains("Invalid access token"));

        // Logged out already: the server isn't asked, so no expired-token login opens once a later call is answered.
        click(launcher, R.id.logout);
        List<Object> answered = new ArrayList<>();
        // The handler only collects answers, so the wait below ends as soon as any answer arrives.
        rpcManager.Instance().postAction(new rpcActionLog("after log out"), (RpcEventProgressHelper.RpcEventHandler) answered::add);
        await("the answer to a later call", () -> !answered.isEmpty());
        // getNextStartedActivity also consumes what it returns; null means neither the second
        // logout nor the later answer started an activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        type(launcher, R.id.amount, "12.50");
        type(launcher, R.id.currency, "PLN");
        // No access token is typed this time, so paying has to lead to the login screen.
        click(launcher, R.id.pay);
        LoginActivity again = follow(follow(launcher));
        // Joining both fields checks that neither the e-mail nor the password was kept from the
        // earlier login.
        assertEquals("", text(again, com.fenvevo.merchant.R.id.email) + text(again, com.fenvevo.merchant.R.id.password));
        assertTrue(again.findViewById(com.fenvevo.merchant.R.id.btn_log_in).isEnabled());
        // The login screen stays open and waits for input instead of closing by itself.
        assertFalse(again.isFinishing());
    }
}
