/*
 * Thin static wrappers that forward debug, error and warning messages, with their tags unchanged,
 * to android.util.Log.
 */
package com.ixvatro.common.hermes;

/**
 * Logging of the common classes; writes to the Android log.
 */
public class Log {
	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}

	public static void w(String tag, String message) {
		android.util.Log.w(tag, message);
	}
}
