/*
 * Re-checks a phone field after every edit: the text turns the error colour whenever the number
 * fails validation, while the attached button depends only on the field being non-empty. Clearing
 * the field also sets a must-provide-data error and shakes the field.
 */
package com.fenvevo.merchant.validators;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.merchant.util.ViewUtils;

public class ValidPhoneWatcher extends Utils.AfterTextChangedOnlyTextWatcher {

    private EditText mEditText;
    private View mButton;
    private PhoneSpec mSpec;
    private Activity mActivity;
    private int mDefaultEditTextColour;
    private String mBusinessCountryCode;
    private int mErrorColour;

    public ValidPhoneWatcher(final Activity activity,
                             final EditText editText,
                             final View button,
                             final PhoneSpec spec,
                             final String businessCountryCode) {
        this.mActivity = activity;
        this.mEditText = editText;
        this.mButton = button;
        this.mSpec = spec;
        this.mBusinessCountryCode = businessCountryCode;
        // Captured once so valid input can return to the field's starting colour after an error.
        this.mDefaultEditTextColour = mEditText.getCurrentTextColor();
        this.mErrorColour = this.mActivity.getResources().getColor(R.color.sumup_error);
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        final boolean validPhoneNumber = PhoneNumberValidator.isPhoneValid(editable, mSpec, mBusinessCountryCode);

        mEditText.setTextColor(validPhoneNumber ? mDefaultEditTextColour : mErrorColour);

        // An invalid but non-empty number keeps the button enabled; only the colour marks it.
        final boolean validInput = editable.length() > 0;
        ViewUtils.setEnabled(mButton, validInput);
        if (!validInput) {
            mEditText.setError(mActivity.getString(R.string.L10N_Err_MustProvideData));
            ViewUtils.shakeView(mEditText);
        }
    }
}
