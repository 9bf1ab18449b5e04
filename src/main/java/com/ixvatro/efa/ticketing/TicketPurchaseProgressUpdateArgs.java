package com.ixvatro.efa.ticketing;

/**
 * The state of a running ticket purchase, reported to the ticketing listeners.
 */
public class TicketPurchaseProgressUpdateArgs {
}
