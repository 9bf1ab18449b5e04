/*
 * Models one leg as two Odv endpoints, a Line and an int mot. Departure and arrival stamps prefer
 * the endpoints' real times and fall back to the planned ones. The mot decides whether the leg
 * counts as individual transport or as an artificial interchange. The lists and the map are
 * created once and handed out directly, so callers fill them in place.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One leg of a trip: from origin to destination (their planned and real times are the leg's
 * departure and arrival), by a line or on foot/bike (mot), with its path, turn instructions,
 * tickets and notes.
 */
public class PartialTrip implements Serializable {

	/** MOT numbers from here on are individual transport (footpath 99, walk 100 … bicycle 107). */
	public static final int FIRST_INDIVIDUAL_MOT = 99;
	/** Artificial interchange legs: stay seated (97), secured connection (98). */
	public static final int MOT_STAY_SEATED = 97;
	public static final int MOT_SECURED_CONNECTION = 98;

	/**
	 * Endpoints and line start as empty objects, so their getters return null only after a setter
	 * has stored null.
	 */
	private Odv origin = new Odv();
	private Odv destination = new Odv();
	private Line line = new Line();
	/**
	 * Stays -1 until set, which is below 97, so a fresh leg counts as neither individual transport
	 * nor an interchange.
	 */
	private int mot = -1;
	private String tripCode;
	private int itDistance;
	private Route route;
	private String coordString;
	/**
	 * Final and returned as-is by the getters, so parsers add to these lists in place rather than
	 * replacing them.
	 */
	private final ArrayList<TurnInstruction> turnInstructions = new ArrayList<TurnInstruction>();
	private final ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	private final ArrayList<Note> notes = new ArrayList<Note>();
	private final HashMap<String, String> genericAttributes = new HashMap<String, String>();

	public long getDepartureStamp() {
		// -1 marks a missing real time: planned 1000 with real -1 gives 1000, while a real time of
		// 1060 gives 1060.
		return origin.getRealTime() != -1 ? origin.getRealTime() : origin.getPlannedTime();
	}

	public long getArrivalStamp() {
		return destination.getRealTime() != -1 ? destination.getRealTime() : destination.getPlannedTime();
	}

	public long getPlannedDepartureStamp() {
		return origin.getPlannedTime();
	}

	public long getPlannedArrivalStamp() {
		return destination.getPlannedTime();
	}

	public boolean isIndividualTransport() {
		// Every mot from 99 upward counts, including any value above 107.
		return mot >= FIRST_INDIVIDUAL_MOT;
	}

	public boolean isArtificialInterchange() {
		return mot == MOT_STAY_SEATED || mot == MOT_SECURED_CONNECTION;
	}

	/** The EFA line id of the leg's line. */
	public String getLineID() {
		return line.getEfaLineID();
	}

	public String getLineID(String lineIDTemplate) {
		return line.getEfaLineID(lineIDTemplate);
	}

	public void setLineName(String name) {
		line.setName(name);
	}

	public void setLineMotType(int motType) {
		line.setMotType(motType);
	}

	/**
	 * Length of the leg's path: the distance the server gave for individual transport, else the
	 * length of the route.
	 */
	public double getLength() {
		// A positive itDistance wins whatever the mot is; zero falls through to the route
		// estimate, and a leg with neither gives 0.
		if (itDistance > 0)
			return itDistance;
		return route != null ? route.estimateLength() : 0;
	}

	public Odv getDestination() {
		return destination;
	}

	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public int getITDistance() {
		return itDistance;
	}

	public Line getLine() {
		return line;
	}

	public int getMot() {
		return mot;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public Odv getOrigin() {
		return origin;
	}

	public Route getRoute() {
		return route;
	}

	public ArrayList<Ticket> getTickets() {
		return tickets;
	}

	public String getTripCode() {
		return tripCode;
	}

	public ArrayList<TurnInstruction> getTurnInstructions() {
		return turnInstructions;
	}

	public void setCoordString(String coordString) {
		this.coordString = coordString;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public void setITDistance(int itDistance) {
		this.itDistance = itDistance;
	}

	public void setLine(Line line) {
		this.line = line;
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public void setTripCode(String tripCode) {
		this.tripCode = tripCode;
	}
}
