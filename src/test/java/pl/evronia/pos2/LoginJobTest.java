/*
 * Logs in through the launcher's login screen in four attempts. An empty e-mail and then an empty
 * password each check the error shown on that field's wrapper, and the button stays enabled. A
 * wrong password checks the server's toast, the re-enabled form and that the screen stays open.
 * The right password finishes the screen with result code 1 and a success line passed back to the
 * launcher.
 */
package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TextInputLayout;

import com.fenvevo.merchant.ui.Activities.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J1: log in with e-mail and password from the launcher, through LoginActivity, against the stand-in. */
public class LoginJobTest extends AppRig {

    /**
     * Resource ids of the login screen, taken from the app's R class rather than the launcher's
     * own.
     */
    private static final int EMAIL_FIELD = com.fenvevo.merchant.R.id.email, PASSWORD_FIELD = com.fenvevo.merchant.R.id.password,
            LOG_IN = com.fenvevo.merchant.R.id.btn_log_in;

    @Test
    public void logsInFromTheLauncher() throws Exception {
        click(launcher, R.id.login);
        LoginActivity login = follow(launcher);

        type(login, EMAIL_FIELD, "");
        type(login, PASSWORD_FIELD, PASSWORD);
        click(login, LOG_IN);
        assertEquals(login.getString(com.fenvevo.merchant.R.string.sumup_login_error_email_missing), error(login, com.fenvevo.merchant.R.id.wrapper_email));
        type(login, EMAIL_FIELD, EMAIL);
        type(login, PASSWORD_FIELD, "");
        click(login, LOG_IN);
        assertEquals(login.getString(com.fenvevo.merchant.R.string.sumup_login_error_password_missing), error(login, com.fenvevo.merchant.R.id.wrapper_password));
        // After the two empty-field attempts the button must still be enabled, so the local checks
        // leave the form usable.
        assertTrue(login.findViewById(LOG_IN).isEnabled());

        type(login, PASSWORD_FIELD, "wrong");
        click(login, LOG_IN);
        await("the server's error", () -> "Wrong e-mail address or password".equals(ShadowToast.getTextOfLatestToast()));
        // Both the button and the password field must be enabled again before the next attempt
        // types into the form.
        await("the form back", () -> login.findViewById(LOG_IN).isEnabled() && login.findViewById(PASSWORD_FIELD).isEnabled());
        assertFalse(login.isFinishing());

        type(login, PASSWORD_FIELD, PASSWORD);
        click(login, LOG_IN);
        await("the login", login::isFinishing);
        // Result code 1 is what the launcher reports as success, as the result text checked next
        // shows.
        assertEquals(1, shadowOf(login).getResultCode());
        assertTrue(result(login), result(login).startsWith("Result 1: Login successful"));
    }

    /**
     * Reads the error of the TextInputLayout around a field; String.valueOf turns a null error
     * into the text "null", so a missing error fails the comparison instead of throwing.
     */
    private static String error(LoginActivity login, int wrapper) {
        return String.valueOf(((TextInputLayout) login.findViewById(wrapper)).getError());
    }
}
