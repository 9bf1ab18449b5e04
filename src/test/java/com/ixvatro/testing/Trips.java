/*
 * Builds the journey-planner objects the tests need: a one-leg tram trip with two tickets, Odv
 * stops typed as stops, and tickets made from key, name, fare and network.
 */
package com.ixvatro.testing;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

/** Test helper: trips, stops and tickets as a journey-planner answer brings them. */
public final class Trips {

	private Trips() {
	}

	/** By tram from Hauptbahnhof to Schlossplatz, with a single and a day ticket. */
	public static Trip tramTrip() {
		Trip trip = new Trip();
		PartialTrip leg = new PartialTrip();
		leg.setOrigin(stop("Hauptbahnhof"));
		leg.setDestination(stop("Schlossplatz"));
		leg.setMot(5);
		trip.addPartialTrip(leg);
		// A null network leaves the ticket without a traffic network id. The two fares add up to
		// 9.5, the cart total that TicketScreensTest expects.
		trip.addTicket(ticket("SINGLE_TICKET", "Single ticket", 2.5f, null));
		trip.addTicket(ticket("DAY", "Day ticket", 7f, null));
		return trip;
	}

	public static Odv stop(String name) {
		Odv odv = new Odv();
		odv.setType(Odv.TYPE_ODV_STOP);
		odv.setName(name);
		return odv;
	}

	public static Ticket ticket(String key, String name, float fare, String network) {
		Ticket t = new Ticket();
		t.setKey(key);
		t.setName(name);
		t.setFare(fare);
		t.setTrafficNetworkId(network);
		return t;
	}
}
