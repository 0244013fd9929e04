/*
 * Drives payments that need no card reader, and the dashboard, through the host launcher, the
 * login screen and the server-driven checkout screens. It then checks what the launcher shows as
 * the result and what the server sent. pay logs in, starts a payment of an amount in PLN, follows
 * the loading activity to CheckoutAPIDrivenPageActivity and picks a payment option by list
 * position. The current step is read from the fragment tagged checkout. The server's outbox
 * records each e-mail and SMS in order, and server.pay reports what happens when the customer pays
 * a link.
 */
package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R.id;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Fragments.ManualEntryFragment;
import com.fenvevo.merchant.ui.Fragments.ReceiptFragment;
import com.fenvevo.merchant.ui.Fragments.SmsEntryFragment;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;
import com.fenvevo.merchant.ui.Fragments.TxFailedFragment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J4–J8, J20: payments without a card reader and the dashboard, from the launcher through the server-driven checkout screens. */
public class CheckoutJobTest extends AppRig {

    /**
     * Positions in the payment options list; opensTheDashboard uses position 3 directly for the
     * account link.
     */
    private static final int CASH = 0, MANUAL = 1, SMS = 2;

    /** J4 cash with change, too little refused; J7 the receipt by e-mail. */
    @Test
    public void paysCashAndSendsTheReceipt() throws Exception {
        CheckoutAPIDrivenPageActivity checkout = pay("17.50", CASH);
        // 1000 on the keypad shows zł10.00, so keys enter cents; being less than the 17.50
        // required, the charge is refused and the terminal screen stays.
        keys(checkout, "1000");
        assertTrue(texts(checkout).toString(), texts(checkout).containsAll(List.of("zł10.00", "Required", "zł7.50")));
        click(checkout, id.charge);
        assertTrue(screen(checkout) instanceof TerminalFragment);
        // One more 0 shifts the entry to zł100.00, and the change is 100.00 - 17.50 = 82.50.
        keys(checkout, "0");
        assertTrue(texts(checkout).toString(), texts(checkout).containsAll(List.of("zł100.00", "Change", "zł82.50")));
        click(checkout, id.charge);
        await("the receipt screen", () -> screen(checkout) instanceof ReceiptFragment);

        View send = checkout.findViewById(id.receipt_btn_send);
        // An address whose domain has no dot leaves send disabled.
        type(checkout, id.receipt_email, "anna@shop");
        assertFalse(send.isEnabled());
        type(checkout, id.receipt_email, "jan@customer.example");
        click(checkout, id.receipt_btn_send);
        await("the receipt sent", checkout::isFinishing);
        // The stand-in numbers transactions from 1: the refused charge sent nothing.
        assertTrue(result(checkout), result(checkout).matches("Result 1: Transaction successful.\nTransaction code: T\\w+00001\nReceipt sent: true"));
        // The outbox line records the recipient, transaction code, amount with currency and status
        // of the e-mail receipt.
        assertTrue(server.outbox.toString(), server.outbox.get(0).matches("email jan@customer.example: receipt T\\w+, 17.50 PLN, successful"));
    }

    /** J5 manual card entry: bad number and past expiry refused on the screen, then paid; J7 receipt skipped. */
    @Test
    public void paysByCardDetails() throws Exception {
        CheckoutAPIDrivenPageActivity checkout = pay("23.00", MANUAL);
        // The last digit 2 fails the card number's Luhn check; with a final 1 the same number
        // passes.
        card(checkout, "4111 1111 1111 1112", "12", "39", "123");
        assertEquals("Invalid card number", String.valueOf(((EditText) checkout.findViewById(id.card_number_field)).getError()));
        // Month 1 of year 20 is past, so the error shows on the month field and the screen stays
        // on manual entry.
        card(checkout, "4111 1111 1111 1111", "1", "20", "123");
        assertEquals(checkout.getString(com.fenvevo.merchant.R.string.L10N_Err_CardPayment_Expired),
                String.valueOf(((EditText) checkout.findViewById(id.expire_month_field)).getError()));
        assertTrue(screen(checkout) instanceof ManualEntryFragment);
        card(checkout, "4111 1111 1111 1111", "12", "39", "123");
        await("the receipt screen", () -> screen(checkout) instanceof ReceiptFragment);
        click(checkout, id.receipt_btn_skip);
        assertTrue(result(checkout), result(checkout).matches("Result 1: Transaction successful.\nTransaction code: T\\w+\nReceipt sent: false"));
    }

    /** J6 payment link by SMS: an unlikely number asks first, the link goes out, the status is pending until the customer pays. */
    @Test
    public void paysByPaymentLink() throws Exception {
        CheckoutAPIDrivenPageActivity checkout = pay("9.99", SMS);
        // A five-digit number asks for confirmation first; the negative button sends nothing, as
        // the empty outbox shows.
        type(checkout, id.phone_number_field, "12345");
        click(checkout, id.sms_action_button);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(server.outbox.isEmpty());

        type(checkout, id.phone_number_field, "501 234 567");
        // sendLink's pattern expects this number as 0048501234567 in the outbox.
        String code = sendLink(checkout);
        // Tapping again after the link is sent checks the payment, which stays pending while the
        // customer has not paid.
        click(checkout, id.sms_action_button);
        await("the pending status", () -> checkout.findViewById(id.sms_action_button).isEnabled());
        assertTrue(screen(checkout) instanceof SmsEntryFragment);
        // server.pay completes the customer's payment of the link, so the next status check leads
        // to the receipt.
        assertEquals("Payment " + code + ": successful", server.pay(code, true));
        click(checkout, id.sms_action_button);
        await("the receipt screen", () -> screen(checkout) instanceof ReceiptFragment);
        click(checkout, id.receipt_btn_skip);
        assertEquals("Result 1: Transaction successful.\nTransaction code: " + code + "\nReceipt sent: false", result(checkout));
    }

    /** J6: GO pressed again on the phone field while the link is being sent sends no second SMS. */
    @Test
    public void secondGoWhileSendingSendsOneLink() throws Exception {
        CheckoutAPIDrivenPageActivity checkout = pay("9.99", SMS);
        type(checkout, id.phone_number_field, "501 234 567");
        EditText phone = (EditText) checkout.findViewById(id.phone_number_field);
        // Two GO actions in a row before the looper runs; only one SMS may reach the outbox.
        phone.onEditorAction(EditorInfo.IME_ACTION_GO);
        phone.onEditorAction(EditorInfo.IME_ACTION_GO);
        await("the link sent", () -> !server.outbox.isEmpty() && checkout.findViewById(id.sms_action_button).isEnabled());
        click(checkout, id.sms_action_button);
        await("the pending status", () -> checkout.findViewById(id.sms_action_button).isEnabled());
        assertEquals(server.outbox.toString(), 1, server.outbox.size());
    }

    /** J6 cancel and J8: the merchant cancels a link the customer left pending; the failure screen's dismiss gives result 2. */
    @Test
    public void cancelledPaymentLinkFails() throws Exception {
        CheckoutAPIDrivenPageActivity checkout = pay("9.99", SMS);
        // Written with +48 and spaces, the number must still reach the outbox in the 0048501234567
        // form that sendLink expects.
        type(checkout, id.phone_number_field, "+48 501 234 567");
        String code = sendLink(checkout);
        // Back while the link is pending asks for confirmation, and the positive button cancels
        // the link.
        checkout.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the failure screen", () -> screen(checkout) instanceof TxFailedFragment);
        assertTrue(texts(checkout).toString(), texts(checkout).contains("Cancelled by the merchant"));
        // After the merchant's cancel, the server reports the link as cancelled when the customer
        // tries it.
        assertEquals("Payment " + code + ": cancelled", server.pay(code, true));
        click(checkout, id.btn_dismiss);
        assertTrue(result(checkout), result(checkout).startsWith("Result 2: Transaction failed.\nTransaction code: " + code));
    }

    /** J8: a card payment the stand-in declines shows its reason; dismiss gives result 2. */
    @Test
    public void declinedCardFails() throws Exception {
        // A limit of 20.00 is below the 23.00 charged, so the server declines with that limit in
        // its reason.
        merchant.limit = 20;
        CheckoutAPIDrivenPageActivity checkout = pay("23.00", MANUAL);
        card(checkout, "5555 5555 5555 4444", "12", "39", "123");
        await("the failure screen", () -> screen(checkout) instanceof TxFailedFragment);
        assertTrue(texts(checkout).toString(), texts(checkout).contains("Declined: the amount is above the limit of 20.00 PLN"));
        click(checkout, id.btn_dismiss);
        assertTrue(result(checkout), result(checkout).startsWith("Result 2: Transaction failed."));
    }

    /** J20: an account link on the payment options opens the dashboard with a one-time token; the page's bridge messages work. */
    @Test
    public void opensTheDashboard() throws Exception {
        // The pending verification item shows up as the path of the dashboard url checked below.
        merchant.incomplete.add("verification");
        DashboardActivity dashboard = follow(pay("5.00", 3));
        WebView web = (WebView) dashboard.findViewById(id.webview);
        await("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The url is the dashboard base plus verification, with c a 19-character token of hex
        // digits and dashes, which later authenticates the bridge messages.
        Matcher page = Pattern.compile(Pattern.quote(dashboard.getString(R.string.url_production_dashboard)) + "verification\\?c=([0-9A-F-]{19})&in_app").matcher(url);
        assertTrue(url, page.matches());
        // The link works once: the first fetch shows the page for the logged-in e-mail, and the
        // second is refused.
        assertTrue(get(url).contains("<h1>" + EMAIL + "</h1>"));
        assertEquals("Unknown or used link", get(url));

        // The page's JavaScript interface registered as Android; setAccessible lets reflection
        // call send even if its class is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        String token = page.group(1);
        // show_progress at 100 carries no token and switches the view switcher to the web view.
        send.invoke(bridge, "{directive:{action:'show_progress',params:{progress:100}}}");
        idle();
        assertEquals(web, ((ViewSwitcher) dashboard.findViewById(id.viewswitcher)).getCurrentView());
        send.invoke(bridge, "{token:'" + token + "',directive:{action:'get_device_info'}}");
        idle();
        // get_device_info answers by loading a javascript: url that dispatches an AndroidSends
        // event carrying device data.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:document.dispatchEvent(new CustomEvent('AndroidSends', {\"device\":{"));
        String credentials = "directive:{action:'store_credentials',params:{credentials:{user:'new@shop.example',pwd:'New-Secret-1'}}}}";
        // With a wrong token store_credentials is ignored and the result stays RESULT_CANCELED;
        // with the right one it becomes RESULT_OK and the new e-mail is stored in preferences.
        send.invoke(bridge, "{token:'WRONG-TOKEN'," + credentials);
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dashboard).getResultCode());
        send.invoke(bridge, "{token:'" + token + "'," + credentials);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(dashboard).getResultCode());
        assertEquals("new@shop.example", CoreState.Instance().getUserPreferences().getEmailAddress());
        send.invoke(bridge, "{token:'" + token + "',directive:{action:'dismiss'}}");
        idle();
        assertTrue(dashboard.isFinishing());
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Responses of 400 and above are read from the error stream, so a refused link returns its
        // message text instead of throwing.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps send and returns the code of the payment link the stand-in sent to the customer. */
    private String sendLink(Activity checkout) throws Exception {
        click(checkout, id.sms_action_button);
        await("the link sent", () -> server.outbox.size() == 1 && checkout.findViewById(id.sms_action_button).isEnabled());
        assertTrue(texts(checkout).contains("The payment link was sent. Waiting for the customer to pay."));
        // The SMS carries the amount and a /pay/ link whose last part is the transaction code.
        Matcher link = Pattern.compile("sms 0048501234567: .* 9\\.99 PLN at .*/pay/(T\\w+)").matcher(server.outbox.get(0));
        assertTrue(server.outbox.get(0), link.matches());
        return link.group(1);
    }

    /** Logs in, starts a payment of the amount from the launcher and picks the payment option at the position. */
    private CheckoutAPIDrivenPageActivity pay(String amount, int option) throws Exception {
        // Same steps as AppRig.login, written out with the merchant app's ids.
        click(launcher, R.id.login);
        LoginActivity login = follow(launcher);
        type(login, id.email, EMAIL);
        type(login, id.password, PASSWORD);
        click(login, id.btn_log_in);
        await("the login", login::isFinishing);
        type(launcher, R.id.amount, amount);
        type(launcher, R.id.currency, "PLN");
        click(launcher, R.id.pay);
        // The launcher first starts a loading activity, and the checkout screen is what that
        // activity starts next.
        Activity load = follow(launcher);
        await("the checkout flow", () -> shadowOf(load).peekNextStartedActivity() != null);
        CheckoutAPIDrivenPageActivity checkout = follow(load);
        ListView options = (ListView) checkout.findViewById(id.list_payment_types);
        // The position is passed as both position and id, with no row view.
        options.performItemClick(null, option, option);
        idle();
        return checkout;
    }

    /** Types the digits on the cash screen's keypad, key by key as a finger would. */
    private static void keys(Activity checkout, String digits) {
        KeyboardView keypad = (KeyboardView) checkout.findViewById(id.keyboard);
        for (char digit : digits.toCharArray()) {
            for (Keyboard.Key key : keypad.getKeyboard().getKeys()) {
                // Keys are matched by label, so a digit with no key labelled with it is skipped
                // without error.
                if (String.valueOf(digit).equals(String.valueOf(key.label))) {
                    long now = SystemClock.uptimeMillis();
                    // The touch point is the key's centre shifted by the keypad's padding, since
                    // key coordinates do not include it.
                    float x = keypad.getPaddingLeft() + key.x + key.width / 2f, y = keypad.getPaddingTop() + key.y + key.height / 2f;
                    // Down and up 50 ms apart make one tap; idle lets the keypad's listener update
                    // the amount before the next digit.
                    keypad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    keypad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                    idle();
                }
            }
        }
    }

    /** Fills the card details and taps pay. */
    private static void card(Activity checkout, String number, String month, String year, String cvv) {
        type(checkout, id.card_number_field, number);
        type(checkout, id.expire_month_field, month);
        type(checkout, id.expire_year_field, year);
        type(checkout, id.card_cvv_field, cvv);
        click(checkout, id.pay_button);
    }

    private static Fragment screen(FragmentActivity activity) {
        // Each checkout step is a fragment added under the tag checkout; null when none is shown.
        return activity.getSupportFragmentManager().findFragmentByTag("checkout");
    }
}
