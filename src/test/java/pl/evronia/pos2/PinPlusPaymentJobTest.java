/*
 * Runs three payments through the cable reader. Each one is opened by openReadCard from
 * PinPlusSetupRig, which reaches the checkout's reader choice through openCardPayment here. The
 * tests then act for the card holder on the simulated reader: they insert a card, pick an
 * application and sign. They wait on the checkout's texts and views until it finishes, then check
 * the launcher's result text. openCardPayment is static and takes the rig as a parameter;
 * PinPlusSetupRig also calls it to open the setup.
 */
package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;

import standin.device.Card;

/**
 * J9: card payment with a PIN+ on the audio cable, from the launcher's pay button through the read card screen, the
 * EMV controller relaying the server's reader commands to the device stand-in, to the result.
 */
public class PinPlusPaymentJobTest extends PinPlusSetupRig {

    @Test
    public void paysWithTheCardInsertedAfterTheReaderAsks() throws Exception {
        Activity checkout = openReadCard();
        // Waiting for the reader's display text makes sure the card goes in only after the reader
        // has asked for it.
        await("the reader asking for the card", () -> device.getDisplayText() != null);
        // getDisplayText returns bytes, so it is converted to a String before the comparison.
        assertEquals("Insert card", new String(device.getDisplayText()));
        device.insertCard(new Card("4761739001010010", "ANNA NOWAK", 12, 30));
        await("the receipt screen", () -> texts(checkout).contains("Payment successful"));
        click(checkout, "Skip");
        await("the checkout to finish", checkout::isFinishing);
        String result = result(checkout);
        // (?s) lets .* run across newlines, so the transaction code line may come anywhere after
        // the "Result 1: " prefix. \w+ followed by \n requires the code to end its own line. For
        // example, "Result 1: ok\nTransaction code: TAB12\nmore" matches.
        assertTrue(result, result.matches("(?s)Result 1: .*Transaction code: T\\w+\\n.*"));
    }

    @Test
    public void paysWithTheApplicationChosenAndTheSignatureTheCardAsks() throws Exception {
        Activity checkout = openReadCard();
        // The extra arguments give the card two applications, which makes the checkout offer a
        // choice between them.
        device.insertCard(new Card("4761739001010010", "ANNA NOWAK", 12, 30, true, "VISA CREDIT", "VISA DEBIT"));
        await("the application choice", () -> texts(checkout).contains("VISA DEBIT"));
        ListView applications = (ListView) checkout.findViewById(com.fenvevo.merchant.R.id.applications_list);
        // Position 1 is the second row of the applications list.
        applications.performItemClick(applications, 1, 0);
        await("the signature pad", () -> checkout.findViewById(com.fenvevo.merchant.R.id.signature_widget_view) != null);
        assertTrue(texts(checkout).toString(), texts(checkout).contains("ANNA NOWAK"));
        ViewGroup signature = (ViewGroup) checkout.findViewById(com.fenvevo.merchant.R.id.signature_widget_view);
        // The surface that receives the touches is the signature widget's last child.
        View pad = signature.getChildAt(signature.getChildCount() - 1);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            // The x coordinate grows with the action constant, so the three events land at
            // different points and draw a stroke. DOWN (0) gives 10, MOVE (2) gives 50 and UP (1)
            // gives 30.
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + action * 20, 30, 0));
        }
        click(checkout, com.fenvevo.merchant.R.id.confirm_text);
        await("the receipt screen", () -> checkout.findViewById(com.fenvevo.merchant.R.id.receipt_btn_skip) != null);
        click(checkout, com.fenvevo.merchant.R.id.receipt_btn_skip);
        await("the checkout to finish", checkout::isFinishing);
        String result = result(checkout);
        assertTrue(result, result.matches("(?s)Result 1: .*Transaction code: T\\w+\\n.*"));
    }

    @Test
    public void failsWhenNoCardComes() throws Exception {
        Activity checkout = openReadCard();
        await("the reader asking for the card", () -> device.getDisplayText() != null);
        // Advances the main looper's clock by 35 s at once, which is enough for the checkout to
        // give up waiting for a card without the test waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        await("the failure screen", () -> texts(checkout).contains("Payment failed"));
        click(checkout, "Close");
        await("the checkout to finish", checkout::isFinishing);
        assertTrue(result(checkout), result(checkout).startsWith("Result 2: "));
    }

    /** Turns card payments on, logs in with a token from the launcher's pay button and picks the card reader. */
    static Activity openCardPayment(AppRig rig) throws Exception {
        // Switches on reader payments in the merchant details the server serves; the reader option
        // is then picked at position 1 below.
        rig.merchant.details.getJSONObject("settings").put("reader_payment", "on");
        type(rig.launcher, R.id.amount, "12.50");
        type(rig.launcher, R.id.currency, "PLN");
        type(rig.launcher, R.id.access_token, rig.server.token(rig.merchant));
        click(rig.launcher, R.id.pay);
        // Two follows: the launcher to the loading activity, then the loading activity to the
        // login, which signs in with the token without any input.
        Activity login = rig.follow(rig.follow(rig.launcher));
        await("the token login", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity load = rig.follow(login);
        await("the checkout flow", () -> shadowOf(load).peekNextStartedActivity() != null);
        Activity checkout = rig.follow(load);
        await("the payment options", () -> checkout.findViewById(com.fenvevo.merchant.R.id.list_payment_types) != null);
        ListView options = (ListView) checkout.findViewById(com.fenvevo.merchant.R.id.list_payment_types);
        // Position 1 with id 1 clicks the second payment option, the card reader.
        options.performItemClick(options, 1, 1);
        return checkout;
    }
}
