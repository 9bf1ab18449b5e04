/*
 * Carries a numeric error code next to the message, so callers can branch on why a GPX read
 * failed.
 */
package com.ixvatro.common.gpx.exception;

/**
 * A GPX file that could not be read; the code tells why (3: too many track points).
 */
public class GPXException extends Exception {
	private final int errorCode;

	public GPXException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
