/*
 * Converts between date strings and Calendar or Date values. The parsers pick a SimpleDateFormat
 * pattern from the input length, and the formatters write German, ISO, XML, month/year or expiry
 * strings. Every call builds its own formatter, so no formatter state is shared between calls. On
 * bad input a parser logs through AppLog and then returns null, the current time or a month-end
 * date, depending on the method. The padded formatters skip formatters and join zero-padded
 * Calendar fields from GlobalSettings.zeroPadInt.
 */
package de.norlalin.htd.android.lib.util;

import android.annotation.SuppressLint;
import android.content.Context;

import de.norlalin.htd.android.lib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

/**
 * Parses and formats Dates and related information.
 *
 */
@SuppressLint("SimpleDateFormat")
public class DateUtil {

    /**
     * Parses date in XML schema format.
     *
     * @return a Calendar object.
     */
    public static Calendar parseXmlDate(String strDate) {
        Calendar gcDate;
        Date ourDate;
        try {
            // Length 19 with 'T' at index 10 is the zone-less form, e.g. 2015-06-30T12:00:00, read
            // in the default time zone.
            if (strDate.length() == 19 && strDate.charAt(10) == 'T') {
                SimpleDateFormat pdfsSOAPDate1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                ourDate = pdfsSOAPDate1.parse(strDate);
            } else if (strDate.length() == 24) {
                // Length 24 carries an offset without a colon, e.g. 2015-06-30T12:00:00+0200,
                // which the Z pattern reads directly.
                SimpleDateFormat pdfsSOAPDate1b = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                ourDate = pdfsSOAPDate1b.parse(strDate);
            } else if (strDate.length() == 20 || strDate.length() == 25) {
                SimpleDateFormat pdfsSOAPDate1c = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                // Length 20 ending in Z, e.g. 2015-06-30T12:00:00Z, becomes ...:00+0000. Length
                // 25, e.g. ...:00+02:00, loses the colon at index 22 and becomes +0200, the offset
                // form that Z can parse.
                ourDate = pdfsSOAPDate1c.parse(strDate.endsWith("Z")
                        ? strDate.substring(0, 19) + "+0000"
                        : strDate.substring(0, 22) + strDate.substring(23));
            } else if (strDate.length() == 16 || strDate.length() == 10) {
                // parse reads from the start and ignores trailing text, so a 16-character value
                // keeps only its yyyy-MM-dd part, at midnight.
                SimpleDateFormat pdfsSOAPDate2 = new SimpleDateFormat("yyyy-MM-dd");
                ourDate = pdfsSOAPDate2.parse(strDate);
            } else {
                AppLog.error("DateUtil", "parseXMLDateFormats - neither format found");
                // Any other length gives the current time instead of an error.
                ourDate = new Date();
            }
            gcDate = Calendar.getInstance();
            gcDate.setTime(ourDate);
        } catch (Exception e) {
            // Parse errors end here, and so does a null strDate through its length() call; the
            // method then returns null.
            AppLog.error("DateUtil", "parseXMLDateFormats(" + strDate + ") failed");
            gcDate = null;
        }
        return gcDate;
    }

    /**
     * Parses string in German human-readable format into Date object.
     *
     * @return a Date object.
     */
    public static Date parseGermanDate(String strDate) {
        Date ourDate;
        try {
            // Expects day.month.year, e.g. 31.12.2015; a parse failure or a null input logs and
            // returns null.
            SimpleDateFormat pdfDateUserType1 = new SimpleDateFormat("dd.MM.yyyy");

            ourDate = pdfDateUserType1.parse(strDate);

            //now convert via Calendar
            Calendar gcDate = Calendar.getInstance();
            gcDate.setTime(ourDate);
            ourDate = gcDate.getTime();

        } catch (Exception e) {
            ourDate = null;
            AppLog.error("DateUtil", "parseDateFormats(" + strDate + ") failed");
        }
        return ourDate;
    }

    /**
     * Two-digit month and four-digit year, e.g. June 2015 gives 06/2015.
     */
    public static String formatMonthYear(Calendar dg) {
        return new SimpleDateFormat("MM/yyyy").format(dg.getTime());
    }

    public static String formatGermanDate(Calendar dg) {
        return new SimpleDateFormat("dd.MM.yyyy").format(dg.getTime());
    }

    public static String formatTime(Calendar dg) {
        return new SimpleDateFormat("HH:mm").format(dg.getTime());
    }

    public static String formatDateTime(Calendar dg) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(dg.getTime());
    }

    public static String formatDateTimeSeconds(Calendar dg) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(dg.getTime());
    }

    /**
     * No zone designator is written, so parseXmlDate reads the result back through its length-19
     * branch in the local zone.
     */
    public static String formatXmlDate(Calendar dg) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(dg.getTime());
    }

    /**
     * Keys are the zero-based Calendar.MONTH values as strings, "0" for January through "11" for
     * December, mapped to label strings from the resources.
     */
    public static Hashtable getMonthNames(Context context) {
        Hashtable moy = new Hashtable();
        moy.put("0", context.getString(R.string.lbl_Jan));
        moy.put("1", context.getString(R.string.lbl_Feb));
        moy.put("2", context.getString(R.string.lbl_Mar));
        moy.put("3", context.getString(R.string.lbl_Apr));
        moy.put("4", context.getString(R.string.lbl_Mai));
        moy.put("5", context.getString(R.string.lbl_Jun));
        moy.put("6", context.getString(R.string.lbl_Jul));
        moy.put("7", context.getString(R.string.lbl_Aug));
        moy.put("8", context.getString(R.string.lbl_Sep));
        moy.put("9", context.getString(R.string.lbl_Okt));
        moy.put("10", context.getString(R.string.lbl_Nov));
        moy.put("11", context.getString(R.string.lbl_Dez));
        return moy;
    }

    /**
     * Helper method for effective String formatting of Date without using heavy
     * formatter/parser operations.
     */
    public static String formatPaddedDate(Calendar dg) {
        StringBuilder sb = new StringBuilder();
        sb.append(GlobalSettings.zeroPadInt(dg.get(Calendar.DAY_OF_MONTH), 2));
        sb.append(".");
        // Calendar.MONTH counts from zero, hence the +1; e.g. 5 June 2015 gives 05.06.2015.
        sb.append(GlobalSettings.zeroPadInt(dg.get(Calendar.MONTH) + 1, 2));
        sb.append(".");
        sb.append(GlobalSettings.zeroPadInt(dg.get(Calendar.YEAR), 4));
        return sb.toString();
    }

    /**
     * Helper method for effective String formatting of Date without using heavy
     * formatter/parser operations.
     */
    public static String formatPaddedTime(Calendar dg) {
        StringBuilder builder = new StringBuilder();
        // HOUR_OF_DAY is the 24-hour field, so 2:05 pm gives 14:05.
        builder.append(GlobalSettings.zeroPadInt(dg.get(Calendar.HOUR_OF_DAY), 2));
        builder.append(":");
        builder.append(GlobalSettings.zeroPadInt(dg.get(Calendar.MINUTE), 2));
        return builder.toString();
    }

    /**
     * The date is built by hand, and a formatter is created only for the optional time; e.g. with
     * boolIncludeTime set the result is 2015-06-05 14:05.
     */
    public static String formatIsoDate(Calendar dg, boolean boolIncludeTime) {
        // fast path
        StringBuilder builder = new StringBuilder();
        builder.append(GlobalSettings.zeroPadInt(dg.get(Calendar.YEAR), 4));
        builder.append("-");
        builder.append(GlobalSettings.zeroPadInt(dg.get(Calendar.MONTH) + 1, 2));
        builder.append("-");
        builder.append(GlobalSettings.zeroPadInt(dg.get(Calendar.DAY_OF_MONTH), 2));
        if (boolIncludeTime) {
            builder.append(" ");
            //slow path
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            builder.append(sdfTime.format(dg.getTime()));
        }
        return builder.toString();
    }

    public static long minutesBetween(Calendar endDate, Calendar startDate) {
        // Dividing by 60000.0 keeps the fraction, so Math.round gives the nearest minute. For
        // example, 90 seconds gives 1.5, which rounds to 2. An end before the start gives a
        // negative count.
        double minutes = (endDate.getTimeInMillis() - startDate.getTimeInMillis()) / (60 * 1000D);
        return Math.round(minutes);
    }

    /**
     * Number of days between two timestamps.
     */
    public static long daysBetween(long earlierDate, long laterDate) {
        long difference = laterDate - earlierDate;
        // The absolute value makes argument order irrelevant; TimeUnit.convert truncates, so 47
        // hours gives 1 day.
        difference = Math.abs(difference);
        return TimeUnit.DAYS.convert(Math.abs(difference), TimeUnit.MILLISECONDS);
    }

    /**
     * Number of milli seconds between two dates.
     */
    public static long millisBetween(long earlierDate, long laterDate) {
        long difference = laterDate - earlierDate;
        difference = Math.abs(difference);
        // Converting milliseconds to milliseconds returns the absolute difference unchanged, e.g.
        // 1000 and 250 give 750.
        return TimeUnit.MILLISECONDS.convert(Math.abs(difference), TimeUnit.MILLISECONDS);
    }

    /**
     * Parses an expiry date given as yyyy-MM-dd, MM/yyyy, MM/yy or yyyy-MM-dd+hh:mm.
     * Returns null for null input and the current date for any other length.
     *
     * @param strDate        the string to be parsed
     * @return a Date object.
     */
    public static Date parseExpiry(String strDate) {
        // The current date stays in place when the length matches no pattern or parsing fails.
        Date dateTarget = new Date();
        SimpleDateFormat pdfWithLocalTime;

        if (null == strDate) {
            // if strDate is null return null dateTarget
            dateTarget = null;
        } else {
            // The length alone picks the pattern: 10, 7, 5 or 16 characters.
            if (strDate.length() == "yyyy-MM-dd".length()) {
                // assume 2008-12-31
                pdfWithLocalTime = new SimpleDateFormat("yyyy-MM-dd");
            } else if (strDate.length() == "MM/yyyy".length()) {
                // assume 06/2015
                pdfWithLocalTime = new SimpleDateFormat("MM/yyyy");
            } else if (strDate.length() == "MM/yy".length()) {
                // assume 06/15
                pdfWithLocalTime = new SimpleDateFormat("MM/yy");
            } else if (strDate.length() == 16) {
                // assume 2011-11-15+20:59
                pdfWithLocalTime = new SimpleDateFormat("yyyy-MM-dd'+'hh:mm");
            } else {
                return dateTarget;
            }

            try {

                // SimpleDateFormat is lenient by default, so out-of-range parts roll over rather
                // than fail; e.g. 13/2015 gives January 2016.
                dateTarget = pdfWithLocalTime.parse(strDate);

            } catch (ParseException e) {
                AppLog.error("DateUtil", "transformExpireDateFromStringToDate(" + strDate + ") failed", e);
            }
        }
        return dateTarget;
    }

    /**
     * Parses date for the end of the month indicated.
     * Provide strDate is of format MM/yy or MM/yyyy.
     *
     * @param strExpireDate the string to be parsed
     * @return a Date object on last day of the month indicated by the strDate parameter.
     */
    public static Date parseExpiryEndOfMonth(String strExpireDate) {

        String PATTERN = null;

        // Five characters mean a two-digit year, seven a four-digit one.
        if (strExpireDate.length() == 5) {
            PATTERN = "MM/yy";
        } else if (strExpireDate.length() == 7) {
            PATTERN = "MM/yyyy";
        }
        // implicit switching to valid date by parsing
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);

        // If parsing fails the current date stays, so the result is the last day of the current
        // month.
        Date date = new Date();
        try {
            date = format.parse(strExpireDate);
        } catch (ParseException e) {
            AppLog.error("DateUtil", "transformExpireDateFromShowToSendDate(" + strExpireDate + ") failed", e);

        }


        // The parsed date is the first of the month at midnight; e.g. 02/16 gives 1 Feb 2016,
        // moved below to 29 Feb 2016 with the time kept.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // explicit setting of end of month
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

        return c.getTime();

    }

    /**
     * Formats the last day of the date's month to an ISO based string - yyyy-MM-dd.
     *
     * @param date the date for the string formatting.
     * @return a String.
     */
    public static String formatIsoEndOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        // getActualMaximum depends on month and leap year, e.g. any date in February 2015 gives
        // 2015-02-28.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");

        return isoFormat.format(c.getTime());
    }

    public static String formatExpiry(Date date) {

        // Two-digit year, e.g. 06/15, the same shape parseExpiry accepts for length 5.
        SimpleDateFormat MmYy = new SimpleDateFormat("MM/yy");

        return MmYy.format(date);
    }

    public static String formatIsoFromMillis(long millis) {

        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");

        // DateFormat.format(Object) takes the long as a Number of epoch milliseconds and formats
        // it in the default time zone.
        return isoFormat.format(millis);
    }
}
