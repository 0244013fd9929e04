/*
 * Validates one text field against a server-supplied Validation: a required check, a full-match
 * regex and, for the LUHN type, a Luhn checksum, with whitespace removed first for that type. An
 * optional watcher re-checks a separate while-typing pattern after every edit and stores the
 * result in a flag that both validate and isValid require, so input that failed while typing fails
 * both until a later edit passes.
 */
package com.fenvevo.merchant.validators;

import android.text.Editable;
import android.widget.EditText;

import com.fenvevo.merchant.serverdriven.model.Validation;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

public class FieldValidator extends Validator {

    private final EditText mField;
    private final Validation mValidation;
    /**
     * Starts true so fields without a typing pattern are never blocked by it.
     */
    private boolean validWhenTyping = true;

    public FieldValidator(final EditText field,
                          final Validation validation) {
        super(field.getCurrentTextColor());
        mField = field;
        mValidation = validation;

        addValidationWhileTyping();
    }

    @Override
    public boolean validate() {
        final String input = prepareForValidation(mField.getText().toString());
        final boolean nonNullNonEmpty = isValidAsRequired(input, mValidation.isOptional())
                && validWhenTyping;

        // An empty optional input still has to match the pattern unless the pattern is null.
        final boolean matchesPattern = nonNullNonEmpty && isValidOnPattern(input, mValidation.getRegexPattern());

        boolean isLuhnValidationMet = true;
        // The checksum runs only on input that already matched the pattern, and on its
        // whitespace-free form, e.g. "1234 5678" is checked as "12345678".
        if (requiresLuhnValidation() && matchesPattern) {
            isLuhnValidationMet = Utils.LuhnCheck.isValid(input);
        }

        final boolean isValid = (matchesPattern && isLuhnValidationMet);

        // When the typing check failed, the error set by the watcher stays on screen instead of
        // this one.
        if (validWhenTyping) {
            setErrorMessage(mField, isValid, mValidation.getErrorMessage());
        }

        return validWhenTyping && isValid;
    }

    @Override
    public boolean isValid() {
        final String input = prepareForValidation(mField.getText().toString());
        boolean nonNullNonEmpty = validWhenTyping && isValidAsRequired(input, mValidation.isOptional());

        return nonNullNonEmpty && isValidOnPattern(input, mValidation.getRegexPattern());
    }

    private void addValidationWhileTyping() {
        if (mValidation.getRegexDuringTyping() != null) {
            mField.addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {

                @Override
                public void afterTextChanged(final Editable editable) {
                    final String s = prepareForValidation(editable.toString());

                    validWhenTyping = isValidOnPattern(s, mValidation.getRegexWhileTypingPattern());

                    setErrorMessage(mField, validWhenTyping, mValidation.getErrorDuringTyping());
                }
            });
        }
    }

    private String prepareForValidation(final String input) {
        String modifiedInput = input;
        if (requiresLuhnValidation()) {
            modifiedInput = StringUtils.removeWhiteSpaces(input);
        }
        return modifiedInput;
    }

    private boolean requiresLuhnValidation() {
        return Validation.Type.LUHN.equals(mValidation.getType());
    }
}
