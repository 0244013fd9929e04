/*
 * Spaces a card number field into groups of four as the user types, up to four groups, and
 * restores the last accepted text when an edit leaves any space-separated group longer than four
 * characters. Every change also passes the whole field text, spaces included, to the icon updater.
 * A key listener sets a shared flag on delete presses so that the change after a deletion adds no
 * space.
 */
package com.fenvevo.merchant.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fenvevo.merchant.ui.CardIconUpdater;

public class CardNumberTextWatcher implements TextWatcher {

    private final CardIconUpdater mCardIconUpdater;
    private final EditText mInputField;

    /**
     * Last text that passed the group check, restored when an edit is rejected.
     */
    String lastText = "";
    int keyDel = 0;

    public CardNumberTextWatcher(final EditText inputField,
                                 final CardIconUpdater cardIconUpdater) {
        this.mInputField = inputField;
        this.mCardIconUpdater = cardIconUpdater;
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        //do nothing
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence,
                                  final int start,
                                  final int count,
                                  final int after) {
        //do nothing
    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
        final String inputPan = mInputField.getText().toString();
        mCardIconUpdater.updateDrawableForInput(inputPan);

        String space= " ";

        String groups[] = mInputField.getText().toString().split(" ");
        boolean allGroupsFit = true;

        // Every group of digits may hold at most four characters
        for (int i = 0; i<groups.length; i++){
            if (groups[i].length() > 4 ) {
                allGroupsFit = false;
            }
        }

        if (allGroupsFit) {

            mInputField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                        // Remember that the last key was a deletion so no space is inserted
                        if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                            keyDel = 1;
                        }

                    return false;
                }
            });

            // Without the flag, deleting the space of "1234 " leaves four characters, which would
            // meet the length test and get the space put straight back.
            if (keyDel == 0) {

                // The length test fires at 4, 9 and 14 characters, e.g. "1234" gives (4+1)%5 == 0
                // with one group, so it becomes "1234 "; at 19 characters there are four groups,
                // so no further space is added.
                if ((((mInputField.getText().length()+1)) % 5) == 0 && mInputField.getText().toString().split(" ").length <= 3) {
                    mInputField.setText(mInputField.getText() + space);
                    mInputField.setSelection(mInputField.getText().length());
                }
                lastText = mInputField.getText().toString();
            } else {
                lastText = mInputField.getText().toString();
                keyDel = 0;
            }

        } else {
            // setText re-runs this callback with the restored text, which passes the group check;
            // the caret is clamped because start may lie beyond the shorter restored text.
            mInputField.setText(lastText);
            mInputField.setSelection(Math.min(start, mInputField.getText().length()));
        }

    }

}
