/*
 * Checks a month field and a year field together: each field's own validator runs first, and only
 * when both pass is the date compared with today, with one shared error message shown on both
 * fields. A parse failure in either field counts as an invalid date.
 */
package com.fenvevo.merchant.validators;

import android.widget.EditText;

import java.util.Calendar;

public class ExpiryValidator extends Validator {

    private final EditText mMonth;
    private final EditText mYear;
    private FieldValidator mMonthValidator;
    private FieldValidator mYearValidator;
    private final String mErrorMessage;

    public ExpiryValidator(final EditText month,
                           final EditText year,
                           final String errMessage) {
        super(month.getCurrentTextColor());
        mMonth = month;
        mYear = year;
        mErrorMessage = errMessage;
    }

    /**
     * Both validators must be FieldValidator instances; any other Validator subclass fails the
     * cast with a ClassCastException.
     */
    public ExpiryValidator(final Validator monthValidator,
                           final EditText month,
                           final Validator yearValidator,
                           final EditText year,
                           final String errMessage) {
        this(month, year, errMessage);
        this.mMonthValidator = (FieldValidator) monthValidator;
        this.mYearValidator = (FieldValidator) yearValidator;
    }

    @Override
    public boolean validate() {
        // The && short-circuits, so when the month fails the year validator does not run and its
        // error display is not refreshed.
        final boolean isEverythingReallyValid = (validateMonth() && validateYear());
        final boolean isDateWithinLimits = isValidExpiryDate();

        // Setting the date error only when both fields pass keeps a field-level error from being
        // replaced by the expiry message.
        if (isEverythingReallyValid) {
            setErrorMessage(mMonth, isDateWithinLimits, mErrorMessage);
            setErrorMessage(mYear, isDateWithinLimits, mErrorMessage);
        }
        return isEverythingReallyValid && isDateWithinLimits;
    }

    @Override
    public boolean isValid() {
        return isMonthValid() && isYearValid();
    }

    private boolean validateYear() {
        return (mYearValidator == null || mYearValidator.validate());
    }

    private boolean isYearValid() {
        return (mYearValidator == null || mYearValidator.isValid());
    }

    private boolean validateMonth() {
        return (mMonthValidator == null || mMonthValidator.validate());
    }

    private boolean isMonthValid() {
        return (mMonthValidator == null || mMonthValidator.isValid());
    }

    private boolean isValidExpiryDate() {
        final String month = mMonth.getText().toString();
        final String year = mYear.getText().toString();

        boolean expiryDateIsValid = false;
        try {
            // The year is read as two digits within the current century; an empty or non-numeric
            // field throws NumberFormatException, caught below.
            expiryDateIsValid = !(ValidationUtils.isExpired(Calendar.getInstance(),
                    Integer.valueOf(month), Integer.valueOf(year)));
        } catch (final NumberFormatException e) {
            expiryDateIsValid = false;
        }

        return expiryDateIsValid;
    }
}
