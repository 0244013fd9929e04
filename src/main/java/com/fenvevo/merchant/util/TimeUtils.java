/*
 * Formats and parses dates in two styles. Locale-dependent formats are rebuilt by configChanged,
 * and fixed US-locale patterns read and write server timestamps in GMT. Every parser returns the
 * current time when its input is null, empty or unparseable, rather than null. Also checks a
 * minimum age from a birth date, renders the device's current GMT offset and formats card expiry
 * values.
 */
package com.fenvevo.merchant.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    private static final String TAG = "TimeUtils";
    private static final String GMT_PLUS_FORMAT = "GMT+%02d:%02d";
    private static final String GMT_MINUS_FORMAT = "GMT-%02d:%02d";
    /**
     * These three fields stay null until configChanged runs, directly or through the constructor,
     * and formatDate, formatDateShort and formatTime depend on them.
     */
    private static DateFormat sLocale_ShortDateFormat;
    private static DateFormat sLocale_DateFormat;
    private static DateFormat sLocale_TimeFormat;
    public static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("hh:mm", Locale.US);
    /**
     * With the zone fixed to GMT, formatted output always ends in the offset +0000.
     */
    public static final SimpleDateFormat sGMTFormatFull = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);


    static {
        sGMTFormatFull.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Lenient parsing rolls out-of-range fields into the next unit instead of rejecting the
        // string.
        sGMTFormatFull.setLenient(true);
    }

    public static final SimpleDateFormat sGMTFormatFullMilli = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.US);

    static {
        sGMTFormatFullMilli.setTimeZone(TimeZone.getTimeZone("GMT"));
        sGMTFormatFullMilli.setLenient(true);
    }

    private static final SimpleDateFormat sGMTFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        sGMTFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        sGMTFormat.setLenient(true);
    }

    /**
     * Picks up the current default locale, so it must be called again after a locale change for
     * formatted text to follow it.
     */
    public static void configChanged() {
        sLocale_ShortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        sLocale_DateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        sLocale_TimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    public TimeUtils() {
        TimeUtils.configChanged();
    }

    public static String formatDate(Date date) {
        return sLocale_DateFormat.format(date);
    }

    public static String formatDateShort(Date date) {
        return sLocale_ShortDateFormat.format(date);
    }

    public static String formatTime(final Date date) {
        return sLocale_TimeFormat.format(date);
    }

    public static Date asUsLocaleDateOnly(final String strDate) {
        Date date = null;
        if (strDate != null && !strDate.isEmpty()) {
            try {
                date = sDateFormat.parse(strDate);
            } catch (Exception e) {
            }
        }
        // The current-time fallback means a caller cannot tell a failed parse from a timestamp
        // that really is now.
        return date == null ? new Date() : date;
    }

    public static Date asDateWithMs(final String gmtDate) {
        Date date = null;
        String modifiedString = gmtDate;
        if (modifiedString != null && modifiedString.contains("Z")) {
            // A UTC "Z" designator becomes "+0000" so the numeric offset pattern can parse it;
            // every Z in the string is replaced.
            modifiedString = modifiedString.replace("Z", "+0000");
        }
        if (modifiedString != null && !modifiedString.isEmpty()) {
            try {
                date = sGMTFormatFullMilli.parse(modifiedString);
            } catch (Exception e) {
            }
        }
        return date == null ? new Date() : date;
    }

    public static Date asDate(final String gmtDate, final boolean gmtWithTZ) {
        Date date = null;
        if (gmtDate != null && !gmtDate.isEmpty()) {
            try {
                // gmtWithTZ picks the pattern that expects a trailing offset; otherwise the plain
                // pattern is read as GMT.
                date = gmtWithTZ ? sGMTFormatFull.parse(gmtDate) : sGMTFormat.parse(gmtDate);
            } catch (Exception e) {
            }
        }
        return date == null ? new Date() : date;
    }

    public static boolean isValidAge(final Date dateOfBirth,
                                     int validAgeInYears) {
        Calendar calendarOfBirth = Calendar.getInstance();
        // The calendar uses the default time zone, so year, month and day are taken in local time.
        calendarOfBirth.setTime(dateOfBirth);
        return isValidAge(calendarOfBirth, validAgeInYears);
    }

    public static boolean isValidAge(final Calendar dateOfBirth,
                                     int validAgeInYears) {

        boolean isValidAge = false;
        Calendar calendarCurrent = Calendar.getInstance();

        // Whole years are compared first, and only when the year difference equals the limit are
        // month and day checked.
        int diffYear = calendarCurrent.get(Calendar.YEAR)
                - dateOfBirth.get(Calendar.YEAR);

        if (diffYear < validAgeInYears) {
            isValidAge = false;
        } else if (diffYear > validAgeInYears) {
            isValidAge = true;
        } else {
            // Equal
            int diffMonth = dateOfBirth.get(Calendar.MONTH) -
                    calendarCurrent.get(Calendar.MONTH);
            // for YEAR diff = 0 then calculate using MONTHS.

            if (diffMonth < 0) {
                // For a limit of 18 with the year difference also 18: a birth month earlier than
                // the current month is valid. A later month leaves false, and the same month
                // depends on the day, with the birthday itself counting as valid.
                isValidAge = true;
            } else if (diffMonth == 0){
                // equal month
                if (dateOfBirth.get(Calendar.DAY_OF_MONTH) > calendarCurrent
                        .get(Calendar.DAY_OF_MONTH)) {
                    isValidAge = false;
                } else {
                    isValidAge = true;
                }
            }
        }
        return isValidAge;
    }

    public static String getGMT() {
        Date date = new Date();
        // The offset is in minutes. +5:30 gives 330 and "GMT+05:30"; -3:30 gives -210 and
        // "GMT-03:30". The sign survives only through the GMT_MINUS_FORMAT/GMT_PLUS_FORMAT choice.
        int offset = TimeZone.getDefault().getOffset(date.getTime()) / 1000 / 60;
        int hour = Math.abs(offset / 60);
        int min = Math.abs(offset % 60);
        return String.format(offset < 0 ? GMT_MINUS_FORMAT : GMT_PLUS_FORMAT, hour, min);
    }

    public static String getCurrentDateAndTime() {
        Date date = new Date();
        // Gives the current instant in GMT, ending in +0000.
        return sGMTFormatFull.format(date);
    }

    public static String getGMTDateAndTime(long timeStamp) {
        return getGMTDateAndTime(new Date(timeStamp));
    }

    public static String getGMTDateAndTime(Date date) {
        return sGMTFormatFull.format(date);
    }

    public static String getExpirationDate(String expirationYear, String expirationMonth) {
        // Year comes first, each zero-padded to at least two digits, so "9" and "4" give "0904";
        // longer values are not cut, and non-numeric input throws NumberFormatException.
        return String.format("%02d%02d", Integer.parseInt(expirationYear), Integer.parseInt(expirationMonth));
    }
}
