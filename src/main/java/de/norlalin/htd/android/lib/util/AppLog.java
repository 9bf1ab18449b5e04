/*
 * Logging front end in which verbose, info and debug do nothing and return -1, while warn and
 * error pass through to android.util.Log and return its result.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

public final class AppLog {
	public static int verbose(final String TAG, final String msg) {
		return -1;
	}

	public static int info(final String TAG, final String msg) {
		return -1;
	}

	public static int info(final String TAG, final String msg, Throwable tr) {
		return -1;
	}

	public static int verbose(final String TAG, final String msg, Throwable tr) {
		return -1;
	}

	public static int debug(final String TAG, final String msg) {
		return -1;
	}

	public static int warn(final String TAG, final String msg) {
		return Log.w(TAG, msg);
	}

	public static int error(final String TAG, final String msg) {
		return Log.e(TAG, msg);
	}

	public static int error(final String TAG, final String msg, Throwable tr) {
		return Log.e(TAG, msg, tr);
	}
}
