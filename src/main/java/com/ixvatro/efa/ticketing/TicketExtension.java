package com.ixvatro.efa.ticketing;

import java.io.Serializable;

/**
 * Backend data attached to a fare ticket (see Ticket.setTicketExtension); backends subclass it.
 */
public class TicketExtension implements Serializable {
}
