/*
 * Runs payments from the launcher's amount, currency and access-token fields, then follows each
 * activity the app starts in turn: the loading activity, the login, then the checkout page. The
 * launcher stays alive between flows, so one test starts several payments from it. The refusal
 * checks come after the first login, so those payments are made as a merchant who is already
 * logged in.
 */
package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;

import java.util.List;

import org.junit.Test;

/** J3: start a payment from the launcher; J2: the same with an access token. */
public class PaymentStartJobTest extends AppRig {

    @Test
    public void paymentAsksForLoginThenShowsTheFirstScreenAndBackAborts() throws Exception {
        type(launcher, R.id.amount, "12.50");
        type(launcher, R.id.currency, "PLN");
        click(launcher, R.id.pay);
        // The loading activity hands over to the login straight away, which is why it is already
        // finishing when it is followed.
        LoadSumUpPaymentsActivity load = follow(launcher);
        assertTrue(load.isFinishing());
        LoginActivity login = follow(load);
        type(login, com.fenvevo.merchant.R.id.email, EMAIL);
        type(login, com.fenvevo.merchant.R.id.password, PASSWORD);
        click(login, com.fenvevo.merchant.R.id.btn_log_in);
        // The login's answer arrives later, so the test polls until the login has started its next
        // activity; following it any earlier would find nothing started.
        await("the login", () -> shadowOf(login).peekNextStartedActivity() != null);

        CheckoutAPIDrivenPageActivity checkout = checkout(follow(login));
        List<String> shown = texts(checkout);
        // The shown texts are used as the failure message, so a failing check lists what the
        // screen actually showed.
        assertTrue(shown.toString(), shown.containsAll(List.of("Payment method", "Cash", "Enter card details", "Payment link by SMS")));
        // Pressing back on the first checkout screen aborts the payment, and the result travels
        // back through the login, so both activities finish.
        checkout.onBackPressed();
        idle();
        assertTrue(checkout.isFinishing());
        assertTrue(login.isFinishing());
        // Result code 2 matches the "Result 2" prefix of the text the launcher shows.
        assertEquals(2, shadowOf(checkout).getResultCode());
        assertTrue(result(checkout), result(checkout).startsWith("Result 2: Transaction aborted"));

        // The first flow succeeded with PLN, so EUR differs from the merchant's currency; -5 fails
        // the amount check. Only the first line of each refusal is compared.
        assertEquals("Result 4: Currency provided doesn't match merchant currency.", refused("12.50", "EUR"));
        assertEquals("Result 4: Valid amount to charge was not provided", refused("-5", "PLN"));
    }

    @Test
    public void accessTokenLogsInAndGoesOnUnknownTokenIsRefused() throws Exception {
        type(launcher, R.id.amount, "3");
        type(launcher, R.id.currency, "PLN");
        // A token the server issued for this merchant takes the place of typing an email and
        // password.
        type(launcher, R.id.access_token, server.token(merchant));
        click(launcher, R.id.pay);
        LoginActivity login = follow(follow(launcher));
        await("the token login", () -> shadowOf(login).peekNextStartedActivity() != null);
        CheckoutAPIDrivenPageActivity checkout = checkout(follow(login));
        assertTrue(texts(checkout).contains("Payment method"));
        checkout.onBackPressed();
        idle();

        type(launcher, R.id.access_token, "unknown-token");
        click(launcher, R.id.pay);
        LoginActivity again = follow(follow(launcher));
        await("the token refused", () -> shadowOf(again).peekNextStartedActivity() != null);
        // For a refused token, the login starts the login activity again. Delivering that intent
        // to the running login as a new intent ends the flow with result 5.
        Intent expired = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), expired.getComponent().getClassName());
        new Instrumentation().callActivityOnNewIntent(again, expired);
        idle();
        assertTrue(again.isFinishing());
        assertTrue(result(again), result(again).startsWith("Result 5: Invalid access token"));
    }

    /** Waits for the checkout flow the activity asked for and shows the screen it opens. */
    private CheckoutAPIDrivenPageActivity checkout(LoadSumUpPaymentsActivity load) throws Exception {
        // The loading activity starts the checkout page only after the login, so the test polls
        // for that before asserting that it finishes.
        await("the checkout flow", () -> shadowOf(load).peekNextStartedActivity() != null);
        assertTrue(load.isFinishing());
        return follow(load);
    }

    /** Starts a payment while logged in and returns what the launcher shows when it's refused. */
    private String refused(String amount, String currency) throws Exception {
        type(launcher, R.id.amount, amount);
        type(launcher, R.id.currency, currency);
        click(launcher, R.id.pay);
        Activity load = follow(launcher);
        assertTrue(load.isFinishing());
        // Only the first line of the result text is kept, so callers compare the message without
        // the details that follow it.
        return result(load).split("\n")[0];
    }
}
