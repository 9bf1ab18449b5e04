package com.ixvatro.common.util;

import com.ixvatro.common.i18n.I18n;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers: time stamps (ms) to and from the EFA forms (date yyyyMMdd, time HHmm),
 * display strings and durations.
 */
public class DateTimeHelper {

	public static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";
	public static final String DEFAULT_TIME_FORMAT = "HH:mm";

	public static long now() {
		return System.currentTimeMillis();
	}

	/** EFA date "yyyyMMdd" and time "HHmm" (other characters are ignored) to a time stamp; -1 if unreadable. */
	public static long getStamp(String date, String time) {
		String d = date == null ? "" : date.replaceAll("[^0-9]", "");
		String t = time == null ? "" : time.replaceAll("[^0-9]", "");
		if (t.length() < 4)
			t = (t + "0000").substring(0, 4);
		return parseDate(d + t.substring(0, 4), "yyyyMMddHHmm");
	}

	/** The time stamp's day as yyyyMMdd, e.g. 20240305. */
	public static int getDateAsInt(long stamp) {
		Calendar c = calendar(stamp);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/** The time stamp's time of day as HHmm, e.g. 1430. */
	public static int getTimeAsInt(long stamp) {
		Calendar c = calendar(stamp);
		return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
	}

	/** The time stamp in the given form; null gives dd.MM.yyyy. */
	public static String getDateString(long stamp, String format) {
		return format(stamp, format == null ? DEFAULT_DATE_FORMAT : format);
	}

	/** As getDateString; relative names today and tomorrow I18n "Today"/"Tomorrow". */
	public static String getDateString(long stamp, String format, boolean relative) {
		if (relative) {
			int day = getDateAsInt(stamp);
			if (day == getDateAsInt(now()))
				return I18n.get("Today");
			if (day == getDateAsInt(now() + 24L * 3600 * 1000))
				return I18n.get("Tomorrow");
		}
		return getDateString(stamp, format);
	}

	/** The time of day in the given form; null gives HH:mm. */
	public static String getTimeString(long stamp, String format) {
		return format(stamp, format == null ? DEFAULT_TIME_FORMAT : format);
	}

	/** As getTimeString; with otherDayDate a time not on today is preceded by its date (dd.MM.). */
	public static String getTimeString(long stamp, boolean otherDayDate, String format) {
		String time = getTimeString(stamp, format);
		if (otherDayDate && getDateAsInt(stamp) != getDateAsInt(now()))
			return format(stamp, "dd.MM.") + " " + time;
		return time;
	}

	/**
	 * A duration in ms, rounded to minutes: "20 min", and from an hour on "1:05 h"; spelled out
	 * ("1 h 5 min") when spelled is set.
	 */
	public static String getDurationString(long duration, boolean spelled) {
		long minutes = Math.round(duration / 60000.0);
		long h = minutes / 60;
		long m = minutes % 60;
		if (h == 0)
			return m + " min";
		if (spelled)
			return m == 0 ? h + " h" : h + " h " + m + " min";
		return String.format(Locale.ROOT, "%d:%02d h", h, m);
	}

	public static String getDurationString(long from, long to, boolean spelled) {
		return getDurationString(to - from, spelled);
	}

	/** A duration in ms as hours and minutes, e.g. "1:05" or "0:20". */
	public static String getDurationStringJustNumbers(long duration) {
		long minutes = Math.round(duration / 60000.0);
		return String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60);
	}

	/** Parses a date in the given form; -1 if it can't be read. */
	public static long parseDate(String date, String format) {
		try {
			return new SimpleDateFormat(format, Locale.ROOT).parse(date).getTime();
		} catch (ParseException | NullPointerException e) {
			return -1;
		}
	}

	/** ISO 8601 date-time with or without offset (without: local time). */
	public static Date getDateFromISO8601String(String s) throws ParseException {
		if (s == null)
			throw new ParseException("null", 0);
		try {
			return Date.from(OffsetDateTime.parse(s).toInstant());
		} catch (DateTimeParseException e) {
			try {
				return Date.from(LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant());
			} catch (DateTimeParseException e2) {
				throw new ParseException(s, e2.getErrorIndex());
			}
		}
	}

	private static String format(long stamp, String format) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(stamp));
	}

	private static Calendar calendar(long stamp) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(stamp);
		return c;
	}
}
