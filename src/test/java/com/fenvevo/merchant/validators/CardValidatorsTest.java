/*
 * Checks FieldValidator and ExpiryValidator against Validation rules parsed from JSON, and checks
 * how CardNumberTextWatcher groups typed digits. A validator reads its EditText, returns whether
 * the text passes, and on failure sets the field's error to the rule's message. ExpiryValidator
 * reports a month or year field error in preference to an expiry error.
 */
package com.fenvevo.merchant.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.serverdriven.model.Accessory;
import com.fenvevo.merchant.serverdriven.model.Validation;
import com.fenvevo.merchant.ui.CardIconUpdater;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manual card entry's checks of card number and expiry, with the server's validation rules. */
@RunWith(RobolectricTestRunner.class)
public class CardValidatorsTest {

    @Before
    public void setUp() {
        // CoreState is initialised only when no instance exists yet, so earlier tests in the same
        // run are not initialised over.
        if (CoreState.Instance() == null) {
            CoreState.init(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void cardNumberMustMatchTheRuleTypeOnlyDigitsAndPassLuhn() throws Exception {
        EditText pan = field();
        // The rule combines a final regex and Luhn check with a looser regex for text being typed,
        // and each has its own error message.
        FieldValidator validator = new FieldValidator(pan, rule("{optional:false,type:'luhn',regex:'[0-9]{12,19}',"
                + "error_message:'Invalid card number',regex_during_typing:'[0-9 ]*',error_during_typing:'Digits only'}"));

        // The number passes even with spaces between groups. For 4111111111111111 the Luhn sum is
        // 30: the leading 4 doubled gives 8, the seven other doubled 1s give 14, and the eight
        // undoubled 1s give 8. With a final 2 instead, the sum is 31, not a multiple of 10, so the
        // next case fails.
        pan.setText("4111 1111 1111 1111");
        assertTrue(validator.validate());
        assertNull(pan.getError());
        pan.setText("4111 1111 1111 1112");
        assertFalse(validator.validate());
        assertEquals("Invalid card number", pan.getError().toString());
        // Four digits are fewer than the 12 that [0-9]{12,19} requires.
        pan.setText("4111");
        assertFalse(validator.validate());
        // The x breaks [0-9 ]*, and it is the typing error that ends up on the field.
        pan.setText("4111 11x1 1111 1111");
        assertFalse(validator.validate());
        assertEquals("Digits only", pan.getError().toString());
    }

    @Test
    public void expiryThisMonthPassesLastMonthIsExpiredAndAFieldErrorComesFirst() throws Exception {
        EditText month = field(), year = field();
        ExpiryValidator expiry = new ExpiryValidator(
                new FieldValidator(month, rule("{optional:false,regex:'0?[1-9]|1[0-2]',error_message:'Invalid month'}")), month,
                new FieldValidator(year, rule("{optional:false,regex:'[0-9]{2}',error_message:'Invalid year'}")), year,
                "Card expired");
        // Entered dates are taken from today's calendar, so the test holds whenever it runs.
        Calendar date = Calendar.getInstance();

        enter(month, year, date);
        assertTrue(expiry.validate());
        // Calendar.add rolls January back to December of the year before, so last month always
        // counts as expired.
        date.add(Calendar.MONTH, -1);
        enter(month, year, date);
        assertFalse(expiry.validate());
        assertEquals("Card expired", year.getError().toString());
        // Month 13 fails the month rule. The year still holds last month's value, yet the month
        // field's own error is the one reported.
        month.setText("13");
        assertFalse(expiry.validate());
        assertEquals("Invalid month", month.getError().toString());
    }

    @Test
    public void cardNumberIsGroupedInFoursUpToSixteenDigits() throws Exception {
        EditText pan = field();
        pan.addTextChangedListener(new CardNumberTextWatcher(pan, new CardIconUpdater(RuntimeEnvironment.getApplication(),
                new ImageView(RuntimeEnvironment.getApplication()), Collections.<Accessory>emptyList())));

        // Seventeen digits are appended one at a time. The watcher puts a space between groups of
        // four and refuses the seventeenth digit.
        for (char digit : "41111111111111112".toCharArray()) {
            pan.append(String.valueOf(digit));
        }
        assertEquals("4111 1111 1111 1111", pan.getText().toString());
    }

    @Test
    public void typingGoesOnAtTheEndAfterDeletingBackIntoAGroupOrARejectedSeventeenthDigit() throws Exception {
        EditText pan = field();
        pan.addTextChangedListener(new CardNumberTextWatcher(pan, new CardIconUpdater(RuntimeEnvironment.getApplication(),
                new ImageView(RuntimeEnvironment.getApplication()), Collections.<Accessory>emptyList())));

        // Typing 1234, then two deletes, then 4 and 5 must leave 1234 5, so typing carries on at
        // the end of the text.
        press(pan, "1234<<45");
        assertEquals("1234 5", pan.getText().toString());
        // Twelve more digits on top of the five already there would make seventeen. The last key,
        // 7, is refused, and the cursor must still sit at the end.
        press(pan, "678901234567");
        assertEquals("1234 5678 9012 3456", pan.getText().toString());
        assertEquals(pan.getText().length(), pan.getSelectionStart());
    }

    private static void enter(EditText month, EditText year, Calendar date) {
        // Calendar.MONTH is zero-based, hence the + 1. Locale.US keeps ASCII digits whatever the
        // default locale is. The year is taken modulo 100 to fit the two-digit year rule.
        month.setText(String.format(Locale.US, "%02d", date.get(Calendar.MONTH) + 1));
        year.setText(String.format(Locale.US, "%02d", date.get(Calendar.YEAR) % 100));
    }

    /** Presses the keys on the field as a hardware keyboard would, down then up; '<' is the delete key. */
    private static void press(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so a digit's offset from '0' gives its key
            // code. keys must hold only digits and '<'.
            int code = key == '<' ? KeyEvent.KEYCODE_DEL : KeyEvent.KEYCODE_0 + key - '0';
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    private static EditText field() {
        return new EditText(RuntimeEnvironment.getApplication());
    }

    private static Validation rule(String json) throws Exception {
        return JsonHelperFactory.getParser().parseModel(json, Validation.class);
    }
}
