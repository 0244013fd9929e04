/*
 * Runs one card payment end to end on a terminal. The launcher enters 12.50 PLN and pays, the
 * loading screen hands over to the checkout, and the card option brings up the terminal fragment.
 * With no terminal paired, the checkout starts the setup activity, which the test drives until the
 * terminal is found and shown as connected. The test then returns the setup's result to the
 * checkout itself, watches for the reading-card instruction, signs on the pad the terminal asks
 * for, skips the receipt, and checks the result text and the terminal's balance.
 */
package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.MiuraSetupActivity;
import com.fenvevo.merchant.ui.Fragments.AdyenCheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraConnectionSuccessFragment;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.terminal.Terminal;

/**
 * J11: a card payment on the Miura terminal from the launcher: the checkout's card option opens the terminal
 * screen, which first has the terminal set up, then prepares it and runs the payment on it; the library's answer goes
 * to the merchant server, and the launcher gets result 1 with the transaction code.
 */
public class MiuraPaymentJobTest extends MiuraRig {

    /**
     * Bluetooth address under which the terminal is registered and later reported as found.
     */
    private static final String A = "00:11:22:AA:BB:01";

    @Test
    public void paysOnTheTerminal() throws Exception {
        Terminal terminal = terminal(A, "010-000-001");
        // A card that needs a signature makes the terminal ask for one, which the signature steps
        // below rely on.
        terminal.signatureCard = true;
        terminal.json = true;
        login();
        type(launcher, R.id.amount, "12.50");
        type(launcher, R.id.currency, "PLN");
        click(launcher, R.id.pay);
        Activity load = follow(launcher);
        await("the checkout flow", () -> shadowOf(load).peekNextStartedActivity() != null);
        CheckoutAPIDrivenPageActivity checkout = follow(load);
        ListView options = (ListView) checkout.findViewById(com.fenvevo.merchant.R.id.list_payment_types);
        options.performItemClick(null, 1, 1); // card reader
        idle();
        await("the terminal screen", () -> checkout.getSupportFragmentManager().findFragmentByTag("checkout") instanceof AdyenCheckoutFragment);

        // no terminal yet: the screen has one set up first
        Instrumentation instrumentation = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        await("the setup", () -> shadowOf(checkout).peekNextStartedActivity() != null);
        Intent toSetup = shadowOf(checkout).peekNextStartedActivity();
        MiuraSetupActivity setup = follow(checkout);
        instrumentation.callActivityOnPause(checkout);
        found(A);
        await("the terminal set up", () -> setup.getSupportFragmentManager().findFragmentById(
                com.fenvevo.merchant.R.id.fragment_container) instanceof MiuraConnectionSuccessFragment);
        click(setup, setup.getString(com.fenvevo.merchant.R.string.pp_btn_finish));
        // The setup's result code is handed to the checkout against the intent that started the
        // setup; the checkout is resumed only after that.
        shadowOf(checkout).receiveResult(toSetup, shadowOf(setup).getResultCode(), null);
        instrumentation.callActivityOnResume(checkout);
        idle();

        // Instruction texts are gathered on every poll in the order first seen, since the
        // reading-card text may be replaced before the signature view appears.
        Set<String> shown = new LinkedHashSet<>();
        await("the signature the terminal asks", () -> {
            TextView instruction = (TextView) checkout.findViewById(com.fenvevo.merchant.R.id.reader_instruction);
            if (instruction != null) {
                shown.add(instruction.getText().toString());
            }
            return checkout.findViewById(com.fenvevo.merchant.R.id.signature_widget_view) != null;
        });
        assertTrue(shown.toString(), shown.contains(checkout.getString(com.fenvevo.merchant.R.string.checkout_reading_card)));
        ViewGroup signature = (ViewGroup) checkout.findViewById(com.fenvevo.merchant.R.id.signature_widget_view);
        // The last child of the signature widget is used as the drawing pad, and it must have a
        // width before touches land on it.
        View pad = signature.getChildAt(signature.getChildCount() - 1);
        await("the signature pad laid out", () -> pad.getWidth() > 0);
        // ACTION_DOWN, ACTION_MOVE and ACTION_UP are 0, 2 and 1, so the stroke touches x 10, 50
        // and 30, all at y 30.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + action * 20, 30, 0));
        }
        await("the signature confirmable", () -> checkout.findViewById(com.fenvevo.merchant.R.id.confirm_text) != null
                && checkout.findViewById(com.fenvevo.merchant.R.id.confirm_text).isEnabled());
        click(checkout, com.fenvevo.merchant.R.id.confirm_text);

        await("the receipt", () -> checkout.findViewById(com.fenvevo.merchant.R.id.receipt_btn_skip) != null);
        click(checkout, com.fenvevo.merchant.R.id.receipt_btn_skip);
        // The result must report success, a transaction code starting with T, and no receipt sent,
        // since the receipt was skipped.
        assertTrue(result(checkout), result(checkout).matches("Result 1: Transaction successful.\nTransaction code: T\\w+\nReceipt sent: false"));
        // The 12.50 entered is 1250 in minor units, and the assertion expects exactly that much
        // gone from a balance of 1000000.
        assertEquals(1000000 - 1250, terminal.balance);
    }
}
