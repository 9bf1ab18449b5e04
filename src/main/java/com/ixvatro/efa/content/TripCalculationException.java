/*
 * Unchecked, so callers need not declare it; it carries only a message.
 */
package com.ixvatro.efa.content;

/** A trip search that cannot be made (e.g. no public transport trip to shift). */
public class TripCalculationException extends RuntimeException {
	public TripCalculationException(String message) {
		super(message);
	}
}
