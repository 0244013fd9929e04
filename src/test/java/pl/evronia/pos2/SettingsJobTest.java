/*
 * Exercises the payment settings screen opened from the launcher: first that it is refused before
 * login, then each method toggle and the reader choice. After each click the test checks that the
 * merchant server stored the new value. A final login then checks that the screen shows what was
 * saved. saved waits on both the server's copy and the app's progress dialog, and setting reads
 * that copy while holding the server object's monitor.
 */
package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J12: payment settings from the launcher: toggles and reader choice saved on the server and seen at the next login. */
public class SettingsJobTest extends AppRig {

    /**
     * The app's view ids on the settings screen: the three payment method toggles and the list of
     * reader types.
     */
    private static final int CASH = com.fenvevo.merchant.R.id.cash_payment_toggle, MOBILE = com.fenvevo.merchant.R.id.mobile_payment_toggle,
            READER = com.fenvevo.merchant.R.id.reader_payment_toggle, READERS = com.fenvevo.merchant.R.id.list_payment_types;

    @Test
    public void settingsAreSavedAndTheLastMethodStaysOn() throws Exception {
        // Opening settings before any login starts a screen that finishes at once and reports
        // result 8 on its first line.
        click(launcher, R.id.settings);
        Activity refused = follow(launcher);
        assertTrue(refused.isFinishing());
        assertEquals("Result 8: Log in first before opening Payment Settings", result(refused).split("\n")[0]);

        result(login());
        PaymentSettingsActivity screen = open();
        // These are the defaults every new merchant gets: cash and mobile on, reader off, so the
        // reader list starts hidden.
        assertTrue(checked(screen, CASH) && checked(screen, MOBILE) && !checked(screen, READER));
        ListView readers = (ListView) screen.findViewById(READERS);
        assertEquals(View.GONE, readers.getVisibility());

        // Turning the reader on shows the list of the merchant's three checkout preferences.
        click(screen, READER);
        saved("reader_payment", "on");
        assertEquals(View.VISIBLE, readers.getVisibility());
        assertEquals(3, readers.getCount());
        // Turning cash and then mobile off leaves the reader as the only method that is on.
        click(screen, CASH);
        saved("cash_payment", "off");
        click(screen, MOBILE);
        saved("mobile_payment", "off");

        // Turning off the last method is refused: a dialog shows the required-method message, and
        // after its positive button the reader is still on, both on screen and on the server.
        click(screen, READER);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(com.fenvevo.merchant.R.string.error_payment_method_required_desc),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(checked(screen, READER));
        assertEquals("on", setting("reader_payment"));

        // Position 2 holds the third preference, whose id is 3, so the server stores 3 as the
        // checkout preference.
        readers.performItemClick(readers.getAdapter().getView(2, null, readers), 2, readers.getAdapter().getItemId(2));
        saved("checkout_preference_id", "3");

        // After logout and a new login the screen is built from the server's answer, so it shows
        // the saved toggles and the third entry checked.
        click(launcher, R.id.logout);
        result(login());
        screen = open();
        assertFalse(checked(screen, CASH) || checked(screen, MOBILE));
        assertTrue(checked(screen, READER));
        assertEquals(2, ((ListView) screen.findViewById(READERS)).getCheckedItemPosition());
    }

    private PaymentSettingsActivity open() throws Exception {
        click(launcher, R.id.settings);
        return follow(follow(launcher));
    }

    /** Waits until the server holds the value and the app has its answer (the processing dialog closed). */
    private void saved(String name, String value) throws InterruptedException {
        await(name + " " + value, () -> value.equals(setting(name)) && !ShadowDialog.getLatestDialog().isShowing());
    }

    private String setting(String name) {
        synchronized (server) {
            JSONObject settings = merchant.details.optJSONObject("settings");
            // optString gives "" for a setting the server does not hold, so saved keeps waiting
            // instead of failing.
            return settings.optString(name);
        }
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }
}
