/*
 * Turns a Trip's legs into a flat, doubly linked list of steps, each holding its action, location,
 * leg and times copied from the location at construction. generateFromTrip walks the legs in order
 * and appends each step through add, which sets predecessor and successor. Turn instructions
 * become child events of a leg's walk step and are chained only among themselves. Line, note and
 * ticket lookups go through the event's leg, and disruption reports are fetched lazily from
 * GlobalDataManager.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One step of a trip as the trip views list it: starting at the origin, walking or cycling to a
 * point (with the turn instructions as child events), entering and leaving a vehicle, an
 * artificial interchange (97/98), reaching the destination. Events are chained by predecessor and
 * successor. generateFromTrip builds the steps of a trip.
 */
public class TripEvent implements Serializable {

	public enum Action {
		WALK, WALK_ARRIVE, WAIT, CYCLING_ARRIVE, STARTING_AT, ENTER_VEHICLE, EXIT_VEHICLE, PASS_THROUGH_STOP,
		PASS_THROUGH_STOP_START, PASS_THROUGH_STOP_END, CONNECTION_INFO_97, CONNECTION_INFO_98,
		REACHED_DESTINATION, CUSTOM
	}

	private Action action;
	private String actionName;
	private Odv location;
	private String locationText;
	/**
	 * -1 means unknown. Both are copied from the location when the constructor receives one and
	 * are not updated when setLocation later changes it.
	 */
	private long time = -1;
	private long plannedTime = -1;
	private long duration;
	private int distance;
	private int mot = -1;
	private PartialTrip partialTrip;
	private boolean turnInstruction;
	private TripEvent predecessor;
	private TripEvent successor;
	private final ArrayList<TripEvent> childEvents = new ArrayList<TripEvent>();
	private final ArrayList<Sign> signs = new ArrayList<Sign>();
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private BookingInfo bookingInfo;
	/**
	 * Being transient, it is not serialized, so after deserialization it is null and getReports
	 * loads it again.
	 */
	private transient ArrayList<Report> reports;

	private TripEvent(Action action, Odv location, PartialTrip partialTrip) {
		this.action = action;
		this.location = location;
		this.partialTrip = partialTrip;
		if (partialTrip != null)
			this.mot = partialTrip.getMot();
		if (location != null) {
			this.plannedTime = location.getPlannedTime();
			// The real time wins when present, else the planned one; plannedTime keeps the planned
			// value either way.
			this.time = location.getRealTime() != -1 ? location.getRealTime() : location.getPlannedTime();
		}
	}

	/**
	 * The steps of a trip. Individual-transport legs end in a WALK (cycling: CYCLING_ARRIVE before
	 * the destination) whose children are the leg's turn instructions; public transport legs give
	 * ENTER_VEHICLE and EXIT_VEHICLE; 97/98 legs a CONNECTION_INFO event. With
	 * onlyMajorEvents the turn instructions are left out.
	 */
	public static ArrayList<TripEvent> generateFromTrip(Trip trip, boolean onlyMajorEvents) {
		ArrayList<TripEvent> events = new ArrayList<TripEvent>();
		// Null or leg-less trips give an empty list, so the get(0) and last-leg lookups below
		// never run on an empty trip.
		if (trip == null || trip.getPartialTripCount() == 0)
			return events;
		PartialTrip first = trip.getPartialTrip(0);
		// The start step uses the first leg's origin and mot, whatever kind of leg it is.
		add(events, new TripEvent(Action.STARTING_AT, first.getOrigin(), first));
		for (int i = 0; i < trip.getPartialTripCount(); i++) {
			PartialTrip pt = trip.getPartialTrip(i);
			boolean last = i == trip.getPartialTripCount() - 1;
			if (pt.isArtificialInterchange()) {
				add(events, new TripEvent(pt.getMot() == PartialTrip.MOT_STAY_SEATED ? Action.CONNECTION_INFO_97
						: Action.CONNECTION_INFO_98, pt.getOrigin(), pt));
			} else if (pt.isIndividualTransport()) {
				// Only a bicycle leg that is the trip's last gets CYCLING_ARRIVE; bicycle legs
				// elsewhere stay WALK.
				Action a = pt.getMot() == 107 && last ? Action.CYCLING_ARRIVE : Action.WALK;
				TripEvent walk = new TripEvent(a, pt.getDestination(), pt);
				walk.distance = pt.getITDistance();
				// Clamped at 0, so a real-time arrival stamped before the departure yields no
				// negative duration.
				walk.duration = Math.max(0, pt.getArrivalStamp() - pt.getDepartureStamp());
				if (!onlyMajorEvents) {
					TripEvent previous = null;
					for (TurnInstruction ti : pt.getTurnInstructions()) {
						Odv tiLocation = new Odv();
						tiLocation.setName(ti.getLocationName());
						tiLocation.setCoords(ti.getX(), ti.getY());
						tiLocation.setLevel(ti.getLevel());
						// Each child location takes the map name of its leg's origin.
						tiLocation.setMapName(pt.getOrigin().getMapName());
						// The raw server action is kept in actionName even when actionFor falls
						// back to WALK, so getActionName still returns a value such as "LEFT".
						TripEvent child = new TripEvent(actionFor(ti.getAction()), tiLocation, pt);
						child.actionName = ti.getAction();
						child.turnInstruction = true;
						child.distance = ti.getDistance();
						child.attributes.putAll(ti.getAttributes());
						// Children are linked only to each other: the first has no predecessor,
						// and none links to the walk step or to the main list.
						child.predecessor = previous;
						if (previous != null)
							previous.successor = child;
						walk.childEvents.add(child);
						previous = child;
					}
				}
				add(events, walk);
			} else {
				// Public transport legs give two steps, and the ride's duration sits on the exit
				// step.
				add(events, new TripEvent(Action.ENTER_VEHICLE, pt.getOrigin(), pt));
				TripEvent exit = new TripEvent(Action.EXIT_VEHICLE, pt.getDestination(), pt);
				exit.duration = Math.max(0, pt.getArrivalStamp() - pt.getDepartureStamp());
				add(events, exit);
			}
		}
		PartialTrip lastPt = trip.getPartialTrip(trip.getPartialTripCount() - 1);
		// Added after all legs, at the last leg's destination, so an individual-transport last leg
		// yields both its walk step and this one at the same place.
		add(events, new TripEvent(Action.REACHED_DESTINATION, lastPt.getDestination(), lastPt));
		return events;
	}

	/**
	 * Uses an exact, case-sensitive match against the enum names; unknown names map to WALK.
	 */
	private static Action actionFor(String name) {
		for (Action a : Action.values())
			if (a.name().equals(name))
				return a;
		return Action.WALK;
	}

	/**
	 * Links the new event to the current tail before appending, so the list and the chain stay in
	 * the same order.
	 */
	private static void add(ArrayList<TripEvent> events, TripEvent event) {
		if (!events.isEmpty()) {
			TripEvent previous = events.get(events.size() - 1);
			previous.successor = event;
			event.predecessor = previous;
		}
		events.add(event);
	}

	public Action getAction() {
		return action;
	}

	/** The action's name; for a turn instruction the server's direction (e.g. LEFT). */
	public String getActionName() {
		return actionName != null ? actionName : action.name();
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public BookingInfo getBookingInfo() {
		return bookingInfo;
	}

	public ArrayList<TripEvent> getChildEvents() {
		return childEvents;
	}

	public boolean hasChildEvents() {
		return !childEvents.isEmpty();
	}

	/** The line as shown: the line's number, else its name; null for individual transport. */
	public String getDisplayLineName() {
		// Individual-transport events and events without a leg have no line to show.
		if (partialTrip == null || isITEvent())
			return null;
		Line line = partialTrip.getLine();
		return line.getNumber() != null && line.getNumber().length() > 0 ? line.getNumber() : line.getName();
	}

	public String getLineName() {
		return partialTrip == null ? null : partialTrip.getLine().getName();
	}

	/** Line name with its description, e.g. "Bus 42 Stadtmitte - Bahnhof". */
	public String getLongLineName() {
		String name = getLineName();
		if (partialTrip != null && partialTrip.getLine().getDescription() != null)
			name = (name != null ? name + " " : "") + partialTrip.getLine().getDescription();
		return name;
	}

	public String getTowardsText() {
		return partialTrip == null ? null : partialTrip.getLine().getDestination();
	}

	public int getDistance() {
		return distance;
	}

	public long getDuration() {
		return duration;
	}

	public Odv getLocation() {
		return location;
	}

	/** Text for the event's place: the explicit text, else the location's full name. */
	public String getLocationText() {
		if (locationText != null)
			return locationText;
		return location != null ? location.getFullName() : "";
	}

	public int getMot() {
		return mot;
	}

	/** The notes of the event's leg. */
	public ArrayList<Note> getNotes() {
		// Without a leg, a new empty list is returned, so anything added to it is not kept.
		return partialTrip != null ? partialTrip.getNotes() : new ArrayList<Note>();
	}

	/** The tickets of the event's leg. */
	public ArrayList<Ticket> getTickets() {
		return partialTrip != null ? partialTrip.getTickets() : new ArrayList<Ticket>();
	}

	public ArrayList<Sign> getSigns() {
		return signs;
	}

	/** Community disruption reports for the line entered here (loaded on first use). */
	public ArrayList<Report> getReports() {
		if (reports == null) {
			// The result is cached even when empty, so the lookup runs at most once per event;
			// only ENTER_VEHICLE events with a leg ask for the line's reports.
			reports = new ArrayList<Report>();
			if (action == Action.ENTER_VEHICLE && partialTrip != null) {
				ArrayList<Report> lineReports = GlobalDataManager.getInstance().getDisruptionReportsForLine(partialTrip.getLine());
				if (lineReports != null)
					reports.addAll(lineReports);
			}
		}
		return reports;
	}

	/**
	 * The most important report, as for departures: a cancellation beats a heavy delay, which
	 * beats any other; null without reports.
	 */
	public Report getMostImportantReport() {
		Report worst = null;
		// Later reports win ties. Given some other report, then HEAVILY_DELAYED, then CANCELED,
		// the choice moves to each in turn. A HEAVILY_DELAYED after the CANCELED does not replace
		// it, but a later CANCELED does.
		for (Report r : getReports())
			if (worst == null || "CANCELED".equals(r.getContent())
					|| "HEAVILY_DELAYED".equals(r.getContent()) && !"CANCELED".equals(worst.getContent()))
				worst = r;
		return worst;
	}

	public long getPlannedTime() {
		return plannedTime;
	}

	public long getTime() {
		return time;
	}

	public TripEvent getPredecessor() {
		return predecessor;
	}

	public TripEvent getSuccessor() {
		return successor;
	}

	public boolean isITEvent() {
		return partialTrip != null && partialTrip.isIndividualTransport();
	}

	/** A public transport event whose time the server gave in real time. */
	public boolean isRealtimeMonitored() {
		// Requires a real time on the location and a leg that is not individual transport; an
		// event without a leg can still qualify.
		return location != null && location.getRealTime() != -1 && !isITEvent();
	}

	public boolean isTurnInstruction() {
		return turnInstruction;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setLocation(Odv location) {
		this.location = location;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
