/*
 * Turns numbers, durations, coordinates and android.text.format.Time values into display strings,
 * mostly through shared static DecimalFormat instances built once at class load. Date and time
 * output goes through getPattern. On its first call it reads the device's date order, its
 * 12/24-hour setting and the default locale's separators, and stores every derived pattern in
 * static fields. Later calls serve those patterns by kind until resetPatterns clears its flag.
 * Unit-aware methods take a UnitSystem and convert metric input for IMPERIAL, while the others
 * format in the unit they are given.
 */
package com.pririlix.sunsurveyorcore.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.dorrevan.astronomy.AstronomyUtil;

import logging.Logger;

import app.prefs.AppPreferenceKeys;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtil {
    /**
     * Kind codes passed to getPattern. The *_PATTERN kinds return SimpleDateFormat-style letter
     * patterns and the *_STRFTIME kinds return %-code strings for Time.format.
     * KIND_SHORT_DATE_PATTERN is also built from % codes.
     */
    private static final int KIND_DATETIME_NEWLINE = 0; // date and time on two lines
    private static final int KIND_DATE_PATTERN = 1;
    private static final int KIND_TIME_PATTERN = 2;

    private static final int KIND_DATETIME_NEWLINE_STRFTIME = 3;
    private static final int KIND_DATE_STRFTIME = 4;
    private static final int KIND_TIME_STRFTIME = 5;
    private static final int KIND_DATETIME_STRFTIME = 6;
    private static final int KIND_DATETIME_PATTERN = 7;
    private static final int KIND_DATE_LONG_STRFTIME = 8; // long date format
    private static final int KIND_SHORT_DATE_PATTERN = 9;
    private static final int KIND_SHORT_DATE_STRFTIME = 10;

    /**
     * Multiplier from meters to feet, used by formatLength and formatSignedLength; FEET_TO_METERS
     * is the reverse factor.
     */
    public static final float feetPerMeter = 3.28084f;

    public static final String EMPTY_VALUE = "--";

    public static final float KM_TO_MILES = 0.621371F;
    public static final float FEET_TO_METERS = 0.3048F;

    /**
     * With # before the point, a pattern prints no integer digit for values under one and drops
     * trailing zeros, so 0.5 through ONE_DECIMAL_FORMAT gives ".5". Rounding is DecimalFormat's
     * default half-even.
     */
    private static final DecimalFormat SIX_DECIMAL_FORMAT = new DecimalFormat("###.######");
    private static final DecimalFormat DEGREE_SIX_DECIMAL_FORMAT = new DecimalFormat("###.######°");

    private static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("###.0");
    private static final DecimalFormat DEGREE_ONE_DECIMAL_FORMAT = new DecimalFormat("##0.0°");
    private static final DecimalFormat DEGREE_TWO_DECIMAL_FORMAT = new DecimalFormat("##0.00°");

    /**
     * Unit text is a literal suffix in each pattern, and the 0 before the point keeps a leading
     * digit, so 0.26 gives "0.3 m" and 12.34 gives "12.3 m".
     */
    private static final DecimalFormat METERS_ONE_DECIMAL_FORMAT = new DecimalFormat("##0.0 m");
    private static final DecimalFormat KM_ONE_DECIMAL_FORMAT = new DecimalFormat("##0.0 km");
    private static final DecimalFormat MILES_ONE_DECIMAL_FORMAT = new DecimalFormat("##0.0 mi");

    private static final DecimalFormat KM_WHOLE_FORMAT = new DecimalFormat("##0 km");
    private static final DecimalFormat MILES_WHOLE_FORMAT = new DecimalFormat("##0 mi");

    private static final DecimalFormat FEET_ONE_DECIMAL_FORMAT = new DecimalFormat("##0.0 ft");

    private static final DecimalFormat METERS_FORMAT = new DecimalFormat("##0.## m");
    private static final DecimalFormat FEET_FORMAT = new DecimalFormat("##0.## ft");

    private static final DecimalFormat KM_FORMAT = new DecimalFormat("##0.## km");
    private static final DecimalFormat MILES_FORMAT = new DecimalFormat("##0.## mi");

    private static final DecimalFormat UTC_OFFSET_FORMAT = new DecimalFormat("#.##");

    // One optional decimal
    private static final DecimalFormat METERS_SHORT_FORMAT = new DecimalFormat("###.# m");
    private static final DecimalFormat FEET_SHORT_FORMAT = new DecimalFormat("###.# ft");

    private static final DecimalFormat SIMPLE_ONE_DECIMAL_FORMAT = new DecimalFormat("#.#");

    // Compact meters / whole feet
    private static final DecimalFormat METERS_COMPACT_FORMAT = new DecimalFormat("#.# m");
    private static final DecimalFormat FEET_WHOLE_FORMAT = new DecimalFormat("# ft");

    private static final DecimalFormat ONE_DECIMAL_PLAIN_FORMAT = new DecimalFormat("###.#");
    private static final DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat("###.##");

    /**
     * Letter-pattern defaults used until getPattern first runs, which overwrites them with
     * locale-derived versions.
     */
    private static String dateTimeNewlinePattern = "MM/dd/yyyy\nhh:mmaa";
    private static String dateTimePattern = "MM/dd/yyyy hh:mmaa";
    private static String datePattern = "MM/dd/yyyy";
    private static String timePattern = "hh:mm aa";

    /**
     * Strftime and short-date strings stay empty until getPattern builds them; getPattern always
     * builds them before returning one.
     */
    private static String dateTimeStrftime = "";
    private static String dateLongStrftime = "";
    private static String dateTimeNewlineStrftime = "";
    private static String dateStrftime = "";
    private static String timeStrftime = "";
    private static String shortDatePattern = "";
    private static String shortDateStrftime = "";

    /**
     * Set by getPattern after it fills every pattern field and cleared by resetPatterns; while it
     * is false, the next getPattern call rebuilds all of them.
     */
    private static boolean patternsInitialized = false;

    static {
        // With the separator off, whole hours print without a trailing point, so 2 gives "UTC+2".
        UTC_OFFSET_FORMAT.setDecimalSeparatorAlwaysShown(false);
        // Replacing both prefixes puts the label before the sign: 5.5 gives "UTC+5.5" and -3.75
        // gives "UTC-3.75".
        UTC_OFFSET_FORMAT.setNegativePrefix("UTC-");
        UTC_OFFSET_FORMAT.setPositivePrefix("UTC+");

        // Whole km and mile values get thousands grouping with the locale's separator, so 12345.6
        // km gives "12,346 km" where that separator is a comma.
        MILES_WHOLE_FORMAT.setGroupingSize(3);
        MILES_WHOLE_FORMAT.setGroupingUsed(true);

        KM_WHOLE_FORMAT.setGroupingSize(3);
        KM_WHOLE_FORMAT.setGroupingUsed(true);
    }

    /**
     * Any unit other than IMPERIAL formats the meters unchanged. IMPERIAL converts to feet, so 10
     * m becomes 32.8084 and shows as "32.8". No unit text is added.
     */
    public static String formatLength(double meters, AppPreferenceKeys.UnitSystem units) {
        switch (units) {
            case IMPERIAL:
                return SIMPLE_ONE_DECIMAL_FORMAT.format(meters * feetPerMeter);
        }
        return SIMPLE_ONE_DECIMAL_FORMAT.format(meters);
    }

    /**
     * IMPERIAL converts to miles before rounding to a whole number with grouping, so 100 km
     * becomes 62.1371 and shows as "62 mi".
     */
    public static String formatDistance(double km, AppPreferenceKeys.UnitSystem units) {
        switch (units) {
            case IMPERIAL:
                return MILES_WHOLE_FORMAT.format(km * KM_TO_MILES);
        }
        return KM_WHOLE_FORMAT.format(km);
    }

    public static String formatOneDecimalPlain(double val) {
        return ONE_DECIMAL_PLAIN_FORMAT.format(val);
    }

    public static String formatRatio(double val) {
        // Zero gives a dash instead of "0 : 1"; other values keep up to two decimals, so 2.5 gives
        // "2.5 : 1".
        if (val == 0.0) {
            return "-";
        }

        return FormatUtil.formatTwoDecimal(val) + " : 1";
    }

    public static String formatRatioCompact(double val) {
        // Zero gives the literal "0:1"; other values keep up to one decimal, so 3.14 gives
        // "3.1:1".
        if (val == 0.0) {
            return "0:1";
        }

        return FormatUtil.formatOneDecimalPlain(val) + ":1";
    }

    public static CharSequence formatTime(Context context, Time t) {
        // trim removes the blank that the 12-hour %l code puts before single-digit hours.
        return t.format(getPattern(context, KIND_TIME_STRFTIME)).trim();
    }

    public static String formatTwoDecimal(double val) {
        return TWO_DECIMAL_FORMAT.format(val);
    }

    public static String formatUtcOffset(double offsetHours) {
        return UTC_OFFSET_FORMAT.format(offsetHours);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getDateSeparator() {
        // Fallback returned when no separator is found or building the formatter throws; the error
        // is logged.
        String separator = "/";
        SimpleDateFormat formatter;
        try {
            formatter = new SimpleDateFormat();
            String pattern = formatter.toPattern();

            // Takes the first character of the default locale's pattern that is not a letter,
            // digit or underscore, so "M/d/yy h:mm a" yields "/".
            Pattern regexp = Pattern.compile("[^\\w]");
            Matcher matcher = regexp.matcher(pattern);

            if (matcher.find()) {
                String theDateSeparator = matcher.group(0);
                if (!theDateSeparator.equals("")) {
                    separator = theDateSeparator;
                }
            }

        } catch (Exception e) {
            Logger.log("getTimeFormatSpecifier(): error: " + e);
        }
        return separator;
    }

    /**
     * Builds every pattern on the first call after class load or after resetPatterns, then only
     * looks up the requested kind. A kind with no case gets the two-line letter pattern.
     */
    private static String getPattern(Context context, int kind) {
        if (!patternsInitialized) {
            // Separators come from the default locale's SimpleDateFormat pattern, while the field
            // order and the 24-hour choice come from the Context's settings.
            String date_separator = getDateSeparator();
            String time_separator = getTimeSeparator();
            char[] format;
            try {
                // The array lists 'd', 'M' and 'y' in display order; on any exception
                // month-day-year is assumed.
                format = DateFormat.getDateFormatOrder(context);

            } catch (Exception ex) {
                format = new char[]{'M', 'd', 'y'};
            }

            // 24-hour mode uses kk (hours 1-24) and %H (00-23). 12-hour mode uses hh, or %l, with
            // an AM/PM marker.
            if (DateFormat.is24HourFormat(context)) {
                timePattern = "kk" + time_separator + "mm";
                timeStrftime = "%H" + time_separator + "%M";
            } else {
                timePattern = "hh" + time_separator + "mm aa";
                timeStrftime = "%l" + time_separator + "%M %p";
            }

            // Only the first entry decides the layout, plus the second one for year-first orders.
            // The choices are day-first, year-month-day, year-day-month, or month-first for
            // anything else. With a '-' separator and day-first order, dateStrftime becomes
            // "%d-%m-%Y".
            if (format[0] == 'd') {
                datePattern = "dd" + date_separator + "MM" + date_separator + "yyyy";
                // The day-first long form gives the weekday, the day padded with a blank, the
                // month abbreviation and the four-digit year.
                dateLongStrftime = "%a %e %b %Y";
                dateStrftime = "%d" + date_separator + "%m" + date_separator + "%Y";
                shortDatePattern = "%d" + date_separator + "%m";
                shortDateStrftime = "%-d" + date_separator + "%-m" + date_separator + "%y";
            } else if (format[0] == 'y') {
                if (format[1] == 'M') {
                    datePattern = "yyyy" + date_separator + "MM" + date_separator + "dd";
                    dateStrftime = "%Y" + date_separator + "%m" + date_separator + "%d";
                    // Year-first orders have no spelled-out long form, so the long date equals the
                    // numeric one.
                    dateLongStrftime = "%Y" + date_separator + "%m" + date_separator + "%d";
                    shortDatePattern = "%m" + date_separator + "%d";
                    shortDateStrftime = "%y" + date_separator + "%-m" + date_separator + "%-d";
                } else {
                    datePattern = "yyyy" + date_separator + "dd" + date_separator + "MM";
                    dateStrftime = "%Y" + date_separator + "%d" + date_separator + "%m";
                    dateLongStrftime = "%Y" + date_separator + "%d" + date_separator + "%m";
                    shortDatePattern = "%d" + date_separator + "%m";
                    shortDateStrftime = "%y" + date_separator + "%-d" + date_separator + "%-m";
                }
            } else {
                datePattern = "MM" + date_separator + "dd" + date_separator + "yyyy";
                dateStrftime = "%m" + date_separator + "%d" + date_separator + "%Y";
                // The month-first long form gives the weekday, the month abbreviation, a two-digit
                // day and the four-digit year.
                dateLongStrftime = "%a %b %d %Y";
                shortDatePattern = "%m" + date_separator + "%d";
                shortDateStrftime = "%-m" + date_separator + "%-d" + date_separator + "%y";
            }
            // The combined forms join date and time with a space or a newline, so they must be
            // built after both halves above.
            dateTimePattern = datePattern + " " + timePattern;
            dateTimeNewlinePattern = datePattern + "\n" + timePattern;

            dateTimeStrftime = dateStrftime + " " + timeStrftime;
            dateTimeNewlineStrftime = dateStrftime + "\n" + timeStrftime;

            // Set only after every field is filled, so later calls skip straight to the lookup.
            patternsInitialized = true;
        }

        switch (kind) {
            case KIND_DATE_PATTERN:
                return datePattern;
            case KIND_TIME_PATTERN:
                return timePattern;
            case KIND_DATETIME_NEWLINE:
                return dateTimeNewlinePattern;
            case KIND_DATE_STRFTIME:
                return dateStrftime;
            case KIND_TIME_STRFTIME:
                return timeStrftime;
            case KIND_DATETIME_STRFTIME:
                return dateTimeStrftime;
            case KIND_DATETIME_NEWLINE_STRFTIME:
                return dateTimeNewlineStrftime;
            case KIND_DATETIME_PATTERN:
                return dateTimePattern;
            case KIND_DATE_LONG_STRFTIME:
                return dateLongStrftime;
            case KIND_SHORT_DATE_PATTERN:
                return shortDatePattern;
            case KIND_SHORT_DATE_STRFTIME:
                return shortDateStrftime;
            default:
                return dateTimeNewlinePattern;
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeSeparator() {
        // Fallback returned when nothing is found or building the pattern throws.
        String separator = ":";
        SimpleDateFormat formatter;

        try {
            formatter = new SimpleDateFormat();
            String pattern = formatter.toPattern();
            // Drops everything up to the first space, where the date part of the default pattern
            // ends, so "M/d/yy h:mm a" becomes "h:mm a" and yields ":". With no space, indexOf
            // gives -1 and the whole pattern is searched.
            pattern = pattern.substring(pattern.indexOf(' ') + 1, pattern.length());

            Pattern regexp = Pattern.compile("[^\\w]");
            Matcher matcher = regexp.matcher(pattern);

            if (matcher.find()) {
                String theDateSeparator = matcher.group(0);
                if (!theDateSeparator.equals("")) {
                    separator = theDateSeparator;
                }
            }
        } catch (Exception e) {
            Logger.log("getTimeFormatSpecifier(): error: " + e);
        }
        return separator;
    }

    /**
     * Only clears the flag. The fields keep their old values until the next getPattern call
     * rebuilds them from the current Context.
     */
    public static void resetPatterns() {
        patternsInitialized = false;
    }

    /**
     * Writes the hours field only when hours is positive, padded with zeros up to
     * expectedMinTextLength digits. Zero or negative hours write a fixed "00:" whatever the width.
     * Examples: (5, 7, 2) gives "05:07" and (0, 45, 2) gives "00:45".
     */
    public static void appendHoursMinutes(int hours, int minutes, int expectedMinTextLength, StringBuilder appender) {
        // Formats hours and minutes as zero padded hh:mm; the minus sign counts toward the padded length

        if (hours > 0) {
            int number = hours;
            boolean negative = false;
            int count;
            if (number < 0) {
                negative = true;
                number = -number;
            }

            // Zero still takes one digit; the loop adds one per decimal digit, so 5 counts 1 and
            // 12 counts 2.
            if (number == 0) {
                count = 1;
            } else {
                count = negative ? 1 : 0;
            }
            int i = number;
            while (i != 0) {
                count++;
                i /= 10;
            }
            if (negative) {
                appender.append('-');
            }
            int minimumIntegerDigits = expectedMinTextLength;
            // Appends one '0' for each position the count falls short of the width, and none once
            // it is reached, so 123 at width 2 prints all three digits.
            for (int i2 = minimumIntegerDigits; i2 > count; i2--) {
                appender.append('0');
            }
            appender.append(number);

            appender.append(":");
        } else {
            appender.append("00:");
        }

        int number = minutes;
        boolean negative = false;
        int count;
        if (number < 0) {
            negative = true;
            number = -number;
        }
        if (number == 0) {
            count = 1;
        } else {
            count = negative ? 1 : 0;
        }

        int i = number;
        while (i != 0) {
            count++;
            i /= 10;
        }
        // The sign goes before the padding zeros, so minutes of -4 at width 3 give "-04", and -3
        // at width 2 give "-3".
        if (negative) {
            appender.append('-');
        }
        int minimumIntegerDigits = expectedMinTextLength;
        for (int i2 = minimumIntegerDigits; i2 > count; i2--) {
            appender.append('0');
        }
        appender.append(number);
    }

    /**
     * Same digit counting and padding as appendHoursMinutes, but a non-positive first field writes
     * only ":", so (0, 9, 2) gives ":09" and (2, 30, 2) gives "02:30".
     */
    public static void appendMinutesSeconds(int hours, int minutes, int expectedMinTextLength, StringBuilder appender) {
        // Like appendHoursMinutes, but the first field is left empty when it is not positive

        if (hours > 0) {
            int number = hours;
            boolean negative = false;
            int count;
            if (number < 0) {
                negative = true;
                number = -number;
            }

            int number1 = number;
            if (number1 == 0) {
                count = 1;
            } else {
                count = negative ? 1 : 0;
            }
            while (number1 != 0) {
                count++;
                number1 /= 10;
            }
            if (negative) {
                appender.append('-');
            }
            int minimumIntegerDigits = expectedMinTextLength;
            for (int i2 = minimumIntegerDigits; i2 > count; i2--) {
                appender.append('0');
            }
            appender.append(number);

            appender.append(":");
        } else {
            appender.append(":");
        }

        int number = minutes;
        boolean negative = false;
        int count;
        if (number < 0) {
            negative = true;
            number = -number;
        }
        int number1 = number;
        if (number1 == 0) {
            count = 1;
        } else {
            count = negative ? 1 : 0;
        }
        while (number1 != 0) {
            count++;
            number1 /= 10;
        }
        if (negative) {
            appender.append('-');
        }
        int minimumIntegerDigits = expectedMinTextLength;
        for (int i2 = minimumIntegerDigits; i2 > count; i2--) {
            appender.append('0');
        }
        appender.append(number);
    }

    /**
     * Up to one decimal with trailing zeros dropped: 12.0 gives "12 m" and 12.34 gives "12.3 m";
     * the feet version below behaves the same.
     */
    public static String formatMetersShort(double elevationMeters) {
        return METERS_SHORT_FORMAT.format(elevationMeters);
    }

    public static String formatFeetShort(double elevationFeet) {
        return FEET_SHORT_FORMAT.format(elevationFeet);
    }

    /**
     * Always one decimal but no forced integer digit, so 0.5 gives ".5" and 12 gives "12.0".
     */
    public static String formatOneDecimalFixed(double val) {
        return ONE_DECIMAL_FORMAT.format(val);
    }

    /**
     * Always one decimal with a degree sign, so 45 gives "45.0°".
     */
    public static String formatDegrees(double val) {
        return DEGREE_ONE_DECIMAL_FORMAT.format(val);
    }

    public static String formatSignedDegrees(double val) {
        // Only positive values get an added '+'. Negatives keep the formatter's '-' and zero is
        // unsigned, so 3.14 gives "+3.1°".
        if (val > 0) {
            return "+" + DEGREE_ONE_DECIMAL_FORMAT.format(val);
        }
        return DEGREE_ONE_DECIMAL_FORMAT.format(val);
    }

    /**
     * Same as formatSignedDegrees but with two decimals, so 3.14159 gives "+3.14°".
     */
    public static String formatSignedDegreesTwo(double val) {
        if (val > 0) {
            return "+" + DEGREE_TWO_DECIMAL_FORMAT.format(val);
        }
        return DEGREE_TWO_DECIMAL_FORMAT.format(val);
    }

    /**
     * Each of these wrappers passes the getPattern result for one kind to Time.format, so each
     * follows the device's date order and the locale's separators.
     */
    public static CharSequence formatDate(Context context, Time t) {
        return t.format(getPattern(context, KIND_DATE_STRFTIME));
    }

    public static CharSequence formatDateLong(Context context, Time t) {
        return t.format(getPattern(context, KIND_DATE_LONG_STRFTIME));
    }

    /**
     * Gives only a padded day and month in device order. The Short variant adds a two-digit year
     * and drops the padding flags.
     */
    public static CharSequence formatMonthDay(Context context, Time t) {
        return t.format(getPattern(context, KIND_SHORT_DATE_PATTERN));
    }

    public static CharSequence formatMonthDayShort(Context context, Time t) {
        return t.format(getPattern(context, KIND_SHORT_DATE_STRFTIME));
    }

    public static CharSequence formatDateTime(Context context, Time t) {
        return t.format(getPattern(context, KIND_DATETIME_STRFTIME));
    }

    public static CharSequence formatDateTimeNewline(Context context, Time t) {
        return t.format(getPattern(context, KIND_DATETIME_NEWLINE_STRFTIME));
    }

    public static String formatDaylightDuration(long sunrise, long sunset, AstronomyUtil.RiseSetState sunVisibleState) {
        // Polar states short-circuit: a sun that never rises gives "0h" and one that never sets
        // gives "24h".
        if (sunVisibleState == AstronomyUtil.RiseSetState.StateAlwaysBelow) {
            return "0h";
        } else if (sunVisibleState == AstronomyUtil.RiseSetState.StateAlwaysAbove) {
            return "24h";
        }
        long diff = (sunset - sunrise);

        // A sunset earlier than the sunrise wraps past midnight. Sunrise at 20:00 and sunset at
        // 06:00 give -14 h, which becomes 24 - 14 = 10 h.
        if (diff < 0) {
            diff = DateUtils.DAY_IN_MILLIS - (sunrise - sunset);
        }

        // Splits the milliseconds into whole hours, minutes and floored seconds, with no zero
        // padding, so 10 h 5 min 30.9 s gives "10h 5m 30s".
        int hours = (int) (diff / (DateUtils.HOUR_IN_MILLIS));
        long remainder = diff % (DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) (remainder / DateUtils.MINUTE_IN_MILLIS);
        remainder = remainder % (DateUtils.MINUTE_IN_MILLIS);
        int seconds = (int) Math.floor(remainder / 1000.0);
        return hours + "h " + minutes + "m " + seconds + "s";
    }

    public static String formatImperialDistance(double feet) {
        // Switches to miles only when strictly above one mile, so exactly 5280 ft prints "5280.0
        // ft" and 7920 ft prints "1.5 mi".
        if (feet > 5280.0) {
            // If more than one mile, then use miles with one decimal place
            return MILES_ONE_DECIMAL_FORMAT.format(feet / 5280.0);
        } else {
            return FEET_ONE_DECIMAL_FORMAT.format(feet);
        }
    }

    public static String formatImperialDistanceFine(double feet) {
        // Same threshold, but with up to two decimals and trailing zeros dropped, so 13200 ft
        // gives "2.5 mi".
        if (feet > 5280.0) {
            // If more than one mile, then use miles with up to two decimal places
            return MILES_FORMAT.format(feet / 5280.0);
        } else {
            return FEET_FORMAT.format(feet);
        }
    }

    public static String formatMetricDistance(double meters) {
        // Switches to km only when strictly above 1000 m, so 1500 gives "1.5 km" while 1000 gives
        // "1000.0 m".
        if (meters > 1000.0) {
            // If more than one kilometer, then use kilometers with one decimal place
            return KM_ONE_DECIMAL_FORMAT.format(meters / 1000.0);
        } else {
            return METERS_ONE_DECIMAL_FORMAT.format(meters);
        }
    }

    public static String formatMetricDistanceFine(double meters) {
        // Up to two decimals with trailing zeros dropped, so 2500 gives "2.5 km" and 12.5 gives
        // "12.5 m".
        if (meters > 1000.0) {
            // If more than one kilometer, then use kilometers with up to two decimal places
            return KM_FORMAT.format(meters / 1000.0);
        } else {
            return METERS_FORMAT.format(meters);
        }
    }

    public static String formatMeters(double meters) {
        return METERS_ONE_DECIMAL_FORMAT.format(meters);
    }

    /**
     * Takes a fraction, so 0.1234 gives "12.34%".
     */
    public static String formatPercent(double val) {
        return formatTwoDecimal(val * 100.0) + "%";
    }

    public static String formatSignedPercent(double val, boolean includePlus) {
        // The trailing '+' or '-' after the '%' depends on includePlus alone; a negative value
        // also keeps its own leading '-'.
        return formatTwoDecimal(val * 100.0) + "%" + (includePlus ? "+" : "-");
    }

    public static String formatDegreesPrecise(double val) {
        return DEGREE_SIX_DECIMAL_FORMAT.format(val);
    }

    public static String formatLocation(Location location) {
        // Latitude then longitude, each with up to six decimals, so 37.5 and -122.25 give "37.5°,
        // -122.25°".
        return formatDegreesPrecise(location.getLatitude()) + ", " + formatDegreesPrecise(location.getLongitude());
    }

    /**
     * The input is meters in both branches, and the '+' test uses it before any conversion.
     * IMPERIAL rounds feet to whole numbers, so 2 m becomes 6.56 ft and shows as "+7 ft". Metric
     * 2.34 shows as "+2.3 m".
     */
    public static String formatSignedLength(double val, AppPreferenceKeys.UnitSystem units) {
        switch (units) {
            case IMPERIAL:
                return (val > 0 ? "+" : "") + formatFeetWhole(val * feetPerMeter);
            default:
                return (val > 0 ? "+" : "") + formatMetersCompact(val);
        }
    }

    public static String formatFeetWhole(double val) {
        return FEET_WHOLE_FORMAT.format(val);
    }

    public static String formatMetersCompact(double val) {
        return METERS_COMPACT_FORMAT.format(val);
    }
}
