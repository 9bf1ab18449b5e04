/*
 * A checked exception with a message for ticketing failures; inject throws it, and listeners
 * receive it.
 */
package com.ixvatro.efa.ticketing.exceptions;

/**
 * A failure of the ticketing framework or of one of its backends.
 */
public class MobileTicketingException extends Exception {

	public MobileTicketingException(String message) {
		super(message);
	}
}
