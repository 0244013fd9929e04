/*
 * Covers terminal setup from the payment settings in two tests. One logs in with the terminal
 * preference selected and checks that no connection mode is set and that the stored user hash is
 * not the plain MD5 of the terminal credentials. The other registers two terminals and pairs and
 * boards the first through the setup screen, checking it holds the merchant code and became the
 * default. It then adds the second, which takes over as default, and in the paired list sets the
 * first back as default and forgets the second. Helpers open the setup screen from settings, drive
 * a pairing to its success page, and find a terminal's page in the paired list.
 */
package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.fenvevo.adyen.MiuraTerminal;
import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.ui.Activities.MiuraSetupActivity;
import com.fenvevo.merchant.ui.Fragments.MiuraConnectionSuccessFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraPairedDeviceListFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraTerminalPageFragment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J16: Miura setup from the payment settings: a found terminal is paired and boarded (the library registered with the
 * merchant's terminal credentials at login) and becomes the default; from the paired list another is set as default
 * and one is forgotten.
 */
public class MiuraSetupJobTest extends MiuraRig {

    /**
     * Two addresses, registered in the second test with serials of two different models.
     */
    private static final String A = "00:11:22:AA:BB:01", B = "00:11:22:AA:BB:02";

    /** With the terminal chosen, no connection mode is asked of it, and no fast digest of the terminal password is kept. */
    @Test
    public void loginWithTheTerminalChosenHasNoConnectionModeAndKeepsASaltedFingerprint() throws Exception {
        login();
        assertNull(CoreState.getConnectionMode());
        // The hash is stored only once the library has registered, so the test polls for it before
        // comparing.
        await("the library registered", () -> fingerprint() != null);
        JSONObject credentials = merchant.details.getJSONObject("user").getJSONObject("credentials_adyen");
        // The plain digest of user, password and merchant code joined in that order; the format
        // %032x pads to 32 hex digits and keeps leading zeros that BigInteger's value drops.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((credentials.getString("user") + credentials.getString("password")
                + credentials.getString("merchant_code")).getBytes(StandardCharsets.UTF_8));
        assertNotEquals(String.format("%032x", new BigInteger(1, md5)), fingerprint());
    }

    private static String fingerprint() {
        // Mode 0 is MODE_PRIVATE, and the default null means the hash is not stored yet.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.fenvevo.adyen_preferences", 0).getString("adyen_user_hash", null);
    }

    @Test
    public void pairsBoardsSetsDefaultAndForgets() throws Exception {
        String code = merchant.details.getJSONObject("business").getString("merchant_code");
        terminal(A, "010-000-001");
        terminal(B, "006-000-002");
        login();
        AdyenLibManager adyen = CoreState.Instance().get(AdyenLibManager.class);

        pairAndBoard(openSetup(), A);
        // Boarding must leave the business's merchant code among the merchants the terminal holds.
        assertTrue(terminals.get(A).merchants.contains(code));
        assertEquals(A, adyen.getAddressDefaultDevice());

        MiuraSetupActivity setup = openSetup();
        await("the paired list", () -> page(setup, A) != null);
        assertTrue(page(setup, A).isDefault());
        // Pressing the add-terminal button in the paired list starts a new discovery on the same
        // setup screen.
        click(setup, setup.getString(com.fenvevo.merchant.R.string.sumup_miura_setup_add_terminal));
        pairAndBoard(setup, B);
        assertEquals(B, adyen.getAddressDefaultDevice());

        MiuraSetupActivity list = openSetup();
        await("the paired list", () -> page(list, A) != null && page(list, B) != null);
        assertFalse(page(list, A).isDefault());
        choose(list, A, DialogInterface.BUTTON_NEGATIVE); // set as default
        await("A as the default", () -> page(list, A) != null && page(list, A).isDefault());
        assertEquals(A, adyen.getAddressDefaultDevice());

        await("the list again", () -> page(list, B) != null);
        choose(list, B, DialogInterface.BUTTON_NEUTRAL); // forget
        // Forgetting B must remove its bond and leave A as the only paired device.
        assertFalse(bonded.contains(B));
        assertEquals(1, adyen.getPairedDevices().size());
        assertEquals(A, adyen.getPairedDevices().get(0).getAddress());
    }

    /** Opens the Miura setup the way the settings do for the selected Miura checkout preference. */
    private MiuraSetupActivity openSetup() throws Exception {
        click(launcher, R.id.settings);
        // Follow is applied twice because the settings button reaches the payment settings through
        // one activity in between.
        Activity settings = follow(follow(launcher));
        ListView readers = (ListView) settings.findViewById(com.fenvevo.merchant.R.id.list_payment_types);
        // The checked row is the selected checkout preference, which the rig set to the terminal,
        // so clicking it opens that preference's setup.
        int row = readers.getCheckedItemPosition();
        readers.performItemClick(readers.getChildAt(row), row, readers.getAdapter().getItemId(row));
        idle();
        return follow(settings);
    }

    private void pairAndBoard(MiuraSetupActivity setup, String address) throws Exception {
        found(address);
        await("terminal " + address + " boarded", () -> setup.getSupportFragmentManager().findFragmentById(
                com.fenvevo.merchant.R.id.fragment_container) instanceof MiuraConnectionSuccessFragment);
        click(setup, setup.getString(com.fenvevo.merchant.R.string.pp_btn_finish));
        // Finishing from the success page must return RESULT_OK and close the setup screen.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
    }

    /** Taps the terminal's page in the paired list and the dialog's button. */
    private static void choose(MiuraSetupActivity list, String address, int button) throws InterruptedException {
        shown(list, address).getView().findViewById(com.fenvevo.merchant.R.id.container).performClick();
        idle();
        // The tap on the page opens an options dialog, taken as the latest dialog shown.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getButton(button).performClick();
        // The choice is complete only when the dialog has closed.
        await("the choice", () -> !options.isShowing());
    }

    /**
     * Null when the list shows no resumed page for the address.
     */
    private static MiuraTerminal page(MiuraSetupActivity list, String address) {
        Fragment page = shown(list, address);
        return page == null ? null : terminal(page);
    }

    /** The terminal's page the list shows now (the last one added). */
    private static Fragment shown(MiuraSetupActivity list, String address) {
        // Scans the paired list's child fragments and keeps the last resumed page whose terminal
        // has this address. It gives null when the container does not hold the paired list or that
        // list has no fragments.
        Fragment shown = null, pager = list.getSupportFragmentManager().findFragmentById(com.fenvevo.merchant.R.id.fragment_container);
        if (!(pager instanceof MiuraPairedDeviceListFragment) || pager.getChildFragmentManager().getFragments() == null) {
            return null;
        }
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof MiuraTerminalPageFragment && f.isResumed() && address.equals(terminal(f).getAddress())) {
                shown = f;
            }
        }
        return shown;
    }

    private static MiuraTerminal terminal(Fragment page) {
        // A page's terminal is read back from its arguments under the key miura_terminal.
        return (MiuraTerminal) page.getArguments().getSerializable("miura_terminal");
    }
}
