/*
 * Null-tolerant string helpers used across the library: emptiness and blank checks, a literal
 * splitter, version parsing, XML and HTML escaping, and formatting in the device or German locale.
 * Most of them accept null and return a fixed result for it instead of throwing.
 */
package de.norlalin.htd.android.lib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * String helpers of the library: emptiness checks, splitting, XML and HTML escaping.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * Same result as isEmpty.
     */
    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    /** True for null, "" and strings of whitespace only. */
    public static boolean isBlank(CharSequence s) {
        if (s == null)
            return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i)))
                return false;
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /** True when the string holds at least one character that is not whitespace. */
    public static boolean hasText(CharSequence s) {
        // Same result as isNotBlank.
        return !isBlank(s);
    }

    /** Null-safe trim: null stays null. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Splits at each occurrence of the separator; empty parts are kept, a null or empty string
     * gives an empty Vector.
     */
    public static Vector<String> split(String s, String separator) {
        Vector<String> parts = new Vector<>();
        if (isEmpty(s))
            return parts;
        int start = 0;
        int idx;
        // indexOf takes the separator literally, unlike String.split, which takes a regex; e.g.
        // "a;;b" gives "a", "", "b" and "a;" gives "a", "".
        while ((idx = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, idx));
            start = idx + separator.length();
        }
        // The rest after the last separator is always added, so a string without the separator
        // gives one part.
        parts.add(s.substring(start));
        return parts;
    }

    /** Splits "major.minor.patch" into three parts; missing parts are "0". */
    public static String[] splitVersion(String version) {
        String[] ret = {"0", "0", "0"};
        if (version == null)
            return ret;
        String[] parts = version.split("\\.");
        for (int i = 0; i < parts.length && i < 3; i++)
            ret[i] = parts[i];
        return ret;
    }

    /** Escapes the five XML special characters; null gives "". */
    public static String escapeXml(String s) {
        if (s == null)
            return "";
        // Sized to the input length; the builder grows when escapes make the text longer.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapes a text for an HTML page; line breaks become &lt;br/&gt;. */
    public static String toHtml(String s) {
        if (s == null)
            return "";
        // & is replaced first so the entities made by later steps are not escaped again; \r\n goes
        // before \n so a Windows line break gives one <br/>.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\r\n", "<br/>").replace("\n", "<br/>");
    }

    public static String format(String format, Object... args) {
        // Uses the device locale, so numbers follow it, e.g. %.2f of 1.5 gives 1,50 on a German
        // device.
        return String.format(Locale.getDefault(), format, args);
    }

    /** Today's date as dd.MM.yyyy. */
    public static String getCurrentDate() {
        // The day is taken from the device clock in its default time zone.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
    }

    /** The date a pending entitlement check is reported for: today. */
    public static String getEntitlementCheckInfo() {
        return getCurrentDate();
    }
}
