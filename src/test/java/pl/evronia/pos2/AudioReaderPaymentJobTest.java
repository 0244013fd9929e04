/*
 * Runs card payments from the host launcher to the audio reader screen and checks the result the
 * launcher gets back. Each test puts an AudioChipReader into the static AudioReaderManager.sDevice
 * and sends a sticky headset-plug broadcast so that the app finds the reader. openReadCardScreen
 * first switches reader payment on for the merchant and adds the reader's description to the
 * server's reader list. It then follows each started activity until the checkout screen and picks
 * the second payment option. assertPaid skips the receipt and checks the launcher's result text
 * and the last four digits in the transaction info.
 */
package pl.evronia.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionInfo;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.readerlib.AudioPlugStateManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.device.AudioChipReader;
import standin.device.Card;

/** J10: card payment from the launcher with the audio chip reader, the EMV kind and the card-reading kind. */
public class AudioReaderPaymentJobTest extends AppRig {

    /**
     * Ids from the merchant app's R, which differs from this package's R used for the launcher.
     */
    private static final int INSTRUCTION = com.fenvevo.merchant.R.id.reader_instruction, READ = com.fenvevo.merchant.R.id.read_card_btn;

    /** The reader library and the order are process-wide: each test starts and ends them as a new process would. */
    @Before
    @After
    public void unplug() {
        // Clearing the static sDevice means the app finds no reader until plug sets one.
        AudioReaderManager.sDevice = null;
        ReaderLibManager.destroy();
        OrderModel.reset();
    }

    @Test
    public void paysWithTheEmvReader() throws Exception {
        // The reader's name and version, EMV-R and 1.0.2, match the description added to the
        // server's reader list on the next line.
        AudioChipReader reader = new AudioChipReader("EMV-R", "1.0.2", "E1", 70);
        CheckoutAPIDrivenPageActivity checkout = openReadCardScreen("{description:'EMV-R',version_android:['1.0.2'],api:'txgw'}");
        // Before any reader is plugged in, the screen asks for one.
        assertEquals(checkout.getString(com.fenvevo.merchant.R.string.L10N_CardCheckout_InsertCardReader), text(checkout, INSTRUCTION));

        plug(checkout, reader);
        click(checkout, READ);
        // With no card in yet, reading shows the insert hint; the card goes in only after it, so
        // the read must carry on once a card arrives.
        await("the insert-card hint", () -> text(checkout, INSTRUCTION).equals("No card in the reader. Insert the card"));
        reader.insertCard(new Card("5413330089020011", "CARD HOLDER", 3, 29));
        assertPaid(checkout, "0011");
    }

    @Test
    public void refusesAnExpiredCardThenPaysWithSignature() throws Exception {
        AudioChipReader reader = new AudioChipReader("SCR-R", "1.0.2", "S7", 64);
        // The card made with 1, 20 must be refused as expired on the first read; the second card
        // below, made with 3, 29, is accepted.
        reader.insertCard(new Card("5413330089020011", "CARD HOLDER", 1, 20));
        // The card scheme matches numbers starting with 5 and asks for a credit signature screen;
        // the disclaimer icon url points at the local server.
        CheckoutAPIDrivenPageActivity checkout = openReadCardScreen(
                "{description:'SCR-R',version_android:['1.0.2'],api:'triangle',card_schemes:[{regex:'^5',signature_screen_type:'signature_credit',"
                        + "disclaimer_icon:{mdpi:'" + server.url() + "img/mastercard'}}]}");
        plug(checkout, reader);
        click(checkout, READ);
        await("the expiry message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(checkout.getString(com.fenvevo.merchant.R.string.L10N_Err_CardPayment_Expired),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // The positive button closes the refusal, and idle runs what that queued before the next
        // card goes in.
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        reader.insertCard(new Card("5413330089020011", "CARD HOLDER", 3, 29));
        click(checkout, READ);
        await("the signature pad", () -> checkout.findViewById(com.fenvevo.merchant.R.id.signature_widget_view) != null);
        ViewGroup signature = (ViewGroup) checkout.findViewById(com.fenvevo.merchant.R.id.signature_widget_view);
        // The last child of the signature widget is taken as the drawing pad.
        View pad = signature.getChildAt(signature.getChildCount() - 1);
        // Down, move and up give the pad one stroke; with ACTION_DOWN 0, ACTION_UP 1 and
        // ACTION_MOVE 2, x = 10 + action * 20 puts the points at 10, 50 and 30.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + action * 20, 30, 0));
        }
        click(checkout, com.fenvevo.merchant.R.id.confirm_text);
        assertPaid(checkout, "0011");
    }

    @Test
    public void paysWithTheCardDataOfTheCardReadingReader() throws Exception {
        AudioChipReader reader = new AudioChipReader("SCR-R", "1.0.2", "S7", 64);
        // A number starting with 4 falls into the scheme with regex '^4', which routes the payment
        // to the card-reading api; no insert hint or signature is awaited.
        reader.insertCard(new Card("4111111111111111", "CARD HOLDER", 3, 29));
        CheckoutAPIDrivenPageActivity checkout = openReadCardScreen(
                "{description:'SCR-R',version_android:['1.0.2'],api:'triangle',card_schemes:[{regex:'^4',api:'txgw_ecom_reader'}]}");
        plug(checkout, reader);
        click(checkout, READ);
        assertPaid(checkout, "1111");
    }

    /** A reader found again after a replug replaces the first, whose plug listening ends with it. */
    @Test
    public void aReplacedReaderNoLongerListensToThePlug() throws Exception {
        AudioChipReader reader = new AudioChipReader("EMV-R", "1.0.2", "E1", 70);
        CheckoutAPIDrivenPageActivity checkout = openReadCardScreen("{description:'EMV-R',version_android:['1.0.2'],api:'txgw'}");
        plug(checkout, reader);
        // A sticky broadcast with state 0 unplugs the jack, so the second plug makes the app find
        // the reader again.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        plug(checkout, reader);
        // The count may only drop once unreachable objects are collected, so the collector runs up
        // to 20 times before the final count.
        for (int i = 0; i < 20 && plugListeners() > 1; i++) {
            System.gc();
            System.runFinalization();
        }
        assertEquals(1, plugListeners());
    }

    private static long plugListeners() {
        // Counts receivers whose class name starts with AudioPlugStateManager's, so nested classes
        // such as AudioPlugStateManager$1 count as well.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getName().startsWith(AudioPlugStateManager.class.getName())).count();
    }

    private void assertPaid(CheckoutAPIDrivenPageActivity checkout, String last4) throws Exception {
        await("the receipt", () -> checkout.findViewById(com.fenvevo.merchant.R.id.receipt_btn_skip) != null);
        click(checkout, com.fenvevo.merchant.R.id.receipt_btn_skip);
        assertTrue(checkout.isFinishing());
        // (?s) lets .* span the lines of the result text, so only the Result 1 start and a
        // Transaction code line are pinned.
        assertTrue(result(checkout), result(checkout).matches("(?s)Result 1: .*Transaction code: T\\w+\n.*"));
        TransactionInfo.Card card = ((TransactionInfo) shadowOf(checkout).getResultIntent().getParcelableExtra(SumUpAPI.Response.TX_INFO)).getCard();
        // A missing card in the transaction info compares null against the expected digits and
        // fails.
        assertEquals(last4, card == null ? null : card.getLast4Digits());
    }

    private CheckoutAPIDrivenPageActivity openReadCardScreen(String readerJson) throws Exception {
        // RECORD_AUDIO is granted before the reader screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Switches reader payment on and sets checkout preference 3 in the merchant's server-side
        // settings before the launcher's pay starts the checkout.
        merchant.details.getJSONObject("settings").put("reader_payment", "on").put("checkout_preference_id", 3);
        server.readers.put(new JSONObject(readerJson));
        type(launcher, R.id.amount, "12.50");
        type(launcher, R.id.currency, "PLN");
        // The launcher passes an access token issued by the server instead of logging in, so no
        // login screen comes in between.
        type(launcher, R.id.access_token, server.token(merchant));
        click(launcher, R.id.pay);
        Activity step = launcher;
        // Follows whatever the last activity started until the checkout screen appears; from is a
        // fresh effectively final copy of step so the lambda can use it.
        do {
            Activity from = step;
            await("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
            step = follow(from);
        } while (!(step instanceof CheckoutAPIDrivenPageActivity));
        CheckoutAPIDrivenPageActivity checkout = (CheckoutAPIDrivenPageActivity) step;
        await("the payment options", () -> checkout.findViewById(com.fenvevo.merchant.R.id.list_payment_types) != null);
        ListView options = (ListView) checkout.findViewById(com.fenvevo.merchant.R.id.list_payment_types);
        // Position 1 of the payment options is the one taken as the card reader option.
        options.performItemClick(options, 1, 1);
        await("the reader screen", () -> checkout.findViewById(INSTRUCTION) != null);
        return checkout;
    }

    /** Plugs the reader into the jack and waits until the screen offers its read button. */
    private static void plug(Activity checkout, AudioChipReader reader) throws Exception {
        // Set before the broadcast, so the reader is in place when the app reacts to the plug.
        AudioReaderManager.sDevice = reader;
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
        // READ must be both shown and enabled before the tests click it.
        await("the reader", () -> checkout.findViewById(READ).getVisibility() == View.VISIBLE && checkout.findViewById(READ).isEnabled());
    }
}
