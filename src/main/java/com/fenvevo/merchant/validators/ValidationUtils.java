/*
 * Decides whether a card expiry given as month and two-digit year lies before the month of the
 * supplied calendar; the expiry month itself counts as not expired.
 */
package com.fenvevo.merchant.validators;

import java.util.Calendar;

public class ValidationUtils {
    public static boolean isExpired(final Calendar today, final int expiryMonth, final int expiryYearTwoDigits) {
        final int currentYear = today.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, hence the +1 to compare with a 1-based expiry month.
        final int currentMonth = today.get(Calendar.MONTH) + 1;

        // Integer division truncates to the start of the current century, to which the two-digit
        // year is added.
        final int century = currentYear / 100 * 100;
        final int expiryYear = century + expiryYearTwoDigits;

        return ((expiryYear < currentYear)
                || ((expiryYear == currentYear) && (expiryMonth < currentMonth)));
    }
}
