/*
 * Base for the field validators here: subclasses supply validate, which in these subclasses also
 * updates the error display, and isValid, a check without display, while this class holds the
 * shared required and regex checks and paints a field in its error or default colour.
 */
package com.fenvevo.merchant.validators;

import android.text.TextUtils;
import android.widget.EditText;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;

import java.util.regex.Pattern;

public abstract class Validator {

    protected final int mErrorColour;
    protected final int mDefaultEditTextColour;

    protected Validator(final int defaultEditTextColour) {
        // CoreState must already hold a context before any validator is built.
        this.mErrorColour = CoreState.Instance()
                .getContext()
                .getResources().getColor(R.color.sumup_error);
        this.mDefaultEditTextColour = defaultEditTextColour;
    }

    public final boolean isValidAsRequired(final String input, final boolean optional) {
        return optional || !TextUtils.isEmpty(input);
    }

    public final  boolean isValidOnPattern(final String input, final Pattern pattern) {
        // A null pattern accepts anything; matches() requires the whole input to match, not just a
        // part.
        return pattern == null || pattern.matcher(input).matches();
    }

    public abstract boolean validate();

    public abstract boolean isValid();

    public void setErrorMessage(final EditText editText,
                                final boolean isValid,
                                final String errorMessage) {
        if (isValid) {
            editText.setTextColor(mDefaultEditTextColour);
            // Passing null clears the field's error indicator.
            editText.setError(null);
        } else {
            editText.setTextColor(mErrorColour);
            editText.setError(errorMessage);
        }
    }
}
