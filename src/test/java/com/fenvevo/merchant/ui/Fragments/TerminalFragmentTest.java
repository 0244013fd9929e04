/*
 * Drives the cash TerminalFragment inside a Robolectric activity. One custom item at 17.50 is put
 * in the order, and digits are pressed on the fragment's keyboard. After each change, the test
 * checks the shown balance and its note. Charge clicks are recorded through the OnEnterListener,
 * so the test sees which amounts were let through.
 */
package com.fenvevo.merchant.ui.Fragments;

import static org.junit.Assert.assertEquals;

import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.TestMerchant;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Cash checkout: the change or the amount still required, and charging only with enough cash. */
@RunWith(RobolectricTestRunner.class)
public class TerminalFragmentTest {

    /**
     * Holds the amounts passed to onEnter, in the order the charges happened.
     */
    private final List<Double> mCharged = new ArrayList<>();
    private TerminalFragment mFragment;

    @Test
    public void changeIsShownFromTheExactTotalOnAndTooLittleCashIsNotCharged() throws Exception {
        TestMerchant.logIn("PL", "PLN", "[]");
        // A custom item with net price 17.50000 gives the 17.50 total that the pressed keys are
        // measured against.
        kcProduct item = new kcProduct(new JSONObject("{title:'Tea',prices:[{net:'17.50000'}]}"));
        item.setIsCustomItem(true);
        OrderModel.Instance().addOrderItem(item, 0);
        open();

        // Digits fill in as cents, so 1, 7, 5, 0 give 17.50. That is the exact total, so the
        // change shown is 0 and the charge goes through.
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0);
        assertBalance(0, R.string.cash_change);
        charge();
        // Deleting the last digit leaves 1.75, so 17.50 - 1.75 = 15.75 is still required. The
        // charge that follows must not reach onEnter.
        press(KeyEvent.KEYCODE_DEL);
        assertBalance(15.75, R.string.sumup_required);
        charge();
        // After key code 30 the cash stands at 175.00, so the change is 175.00 - 17.50 = 157.50.
        press(30);
        assertBalance(157.50, R.string.cash_change);
        charge();

        // Only two charges arrived, the exact cash and the overpayment. The short one in between
        // was refused.
        assertEquals(2, mCharged.size());
        assertEquals(17.50, mCharged.get(0), 0);
        assertEquals(175.00, mCharged.get(1), 0);
    }

    private void open() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() runs onCreate, so the activity and the fragment's views
        // are inflated with it.
        controller.get().setTheme(R.style.SumUpTheme);
        AppCompatActivity host = controller.setup().get();
        Bundle args = new Bundle();
        args.putBoolean("part_of_checkout", true);
        mFragment = (TerminalFragment) Fragment.instantiate(host, TerminalFragment.class.getName(), args);
        mFragment.setOnEnterListener(new TerminalFragment.OnEnterListener() {
            @Override
            public void onEnter(double amount, int vatID, String description) {
                mCharged.add(amount);
            }

            @Override
            public void onCancel() {
            }
        });
        // commitNow adds the fragment synchronously, so getView() is ready before the test presses
        // any keys.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
    }

    private void press(int... keys) throws Exception {
        // getOnKeyboardActionListener is protected in KeyboardView, so it is reached by
        // reflection. Keys go straight to the listener's onKey with no touch events and a null
        // key-code array.
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener keyboard = (KeyboardView.OnKeyboardActionListener)
                listener.invoke(mFragment.getView().findViewById(R.id.keyboard));
        for (int key : keys) {
            keyboard.onKey(key, null);
        }
    }

    private void charge() {
        mFragment.getView().findViewById(R.id.charge).performClick();
    }

    private void assertBalance(double amount, int note) {
        // Both the amount text and its note are compared. The note is either change or required,
        // and the amount is formatted with LocalMoneyFormatUtils in PLN.
        assertEquals(LocalMoneyFormatUtils.formatAmount(amount, "PLN"),
                ((TextView) mFragment.getView().findViewById(R.id.money_required)).getText().toString());
        assertEquals(mFragment.getString(note),
                ((TextView) mFragment.getView().findViewById(R.id.money_required_note)).getText().toString());
    }
}
