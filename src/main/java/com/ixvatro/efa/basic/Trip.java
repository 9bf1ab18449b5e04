/*
 * Aggregates the legs of one journey and derives trip-wide values from them. Origin and departure
 * come from the first leg, destination and arrival from the last, and lengths and distances are
 * sums over all legs. When times are missing, durations are estimated from length and a per-mot
 * speed. findOdvFromLength maps a metre distance onto the concatenated route points, and toHTML
 * renders the steps built by TripEvent.generateFromTrip. Empty trips give null endpoints and -1
 * stamps.
 */
package com.ixvatro.efa.basic;

import android.content.Context;
import android.text.TextUtils;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One journey result: its legs (partial trips), fares, tariff zones, the legs at which the via
 * points start, and the identifiers the server gave it (session, request, result index).
 * Departure and arrival are those of the first and last leg; lengths and durations are summed
 * from the legs.
 */
public class Trip implements Serializable {

	/** Assumed speeds in m/s of the individual means of transport when no times are known. */
	private static final double WALK_SPEED = 4.5 / 3.6;
	private static final double CYCLE_SPEED = 15 / 3.6;
	private static final double CAR_SPEED = 50 / 3.6;
	private static final double PUBLIC_TRANSPORT_SPEED = 30 / 3.6;

	/**
	 * Legs are kept in travel order; every first-leg and last-leg lookup below depends on that
	 * order.
	 */
	private final ArrayList<PartialTrip> partialTrips = new ArrayList<PartialTrip>();
	private final ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	private final ArrayList<String> tariffZones = new ArrayList<String>();
	private final ArrayList<Integer> viaIndices = new ArrayList<Integer>();
	/**
	 * Unlike the lists, this map starts as null until setGenericAttributes is called.
	 */
	private HashMap<String, String> genericAttributes;
	private String label;
	private String tag;
	private String sessionId;
	private String requestId;
	private int resultIndex;
	private String additionalTripCalculationIndex;
	private int realTimeExplanation = -1;
	private ElevationData elevationData;

	/** Time in ms to cover the length (m) by the given means of transport. */
	public static long estimateDuration(double length, int mot) {
		// On foot, 1000 m at 1.25 m/s takes 800 s, returned as 800000 ms; by bicycle at about 4.17
		// m/s it is 240000 ms.
		double speed;
		// Mots 101, 102 and 107 use cycling speed and 103 to 106 car speed. Any other value from
		// 99 up uses walking speed, and everything below 99, including -1, uses public transport
		// speed.
		if (mot == 107 || mot == 101 || mot == 102)
			speed = CYCLE_SPEED;
		else if (mot == 106 || mot == 105 || mot == 103 || mot == 104)
			speed = CAR_SPEED;
		else if (mot >= PartialTrip.FIRST_INDIVIDUAL_MOT)
			speed = WALK_SPEED;
		else
			speed = PUBLIC_TRANSPORT_SPEED;
		return Math.round(length / speed * 1000);
	}

	public void addPartialTrip(PartialTrip partialTrip) {
		partialTrips.add(partialTrip);
	}

	public void addTicket(Ticket ticket) {
		tickets.add(ticket);
	}

	public boolean containsDifferentMots() {
		// Compares every leg with the first, so an empty trip or a single leg gives false.
		for (PartialTrip pt : partialTrips)
			if (pt.getMot() != partialTrips.get(0).getMot())
				return true;
		return false;
	}

	/**
	 * The point of the trip's path that lies the given length (m) after the origin: the length is
	 * taken as a share of the total length and that share of the path (in map units) is walked.
	 * Null for a trip without path points.
	 */
	public RoutePoint findOdvFromLength(double length) {
		// Points of all legs are joined into one polyline, so the gap between one leg's last point
		// and the next leg's first point is walked as a segment too.
		ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
		for (PartialTrip pt : partialTrips)
			if (pt.getRoute() != null)
				points.addAll(pt.getRoute().getPoints());
		if (points.isEmpty())
			return null;
		double totalLength = getTotalLength();
		// The share is clamped to 0..1: 500 m of a 2000 m trip gives 0.25 and 3000 m gives 1. A
		// zero total length gives 0, which returns the start of the first non-empty segment.
		double share = totalLength > 0 ? Math.max(0, Math.min(1, length / totalLength)) : 0;
		double mapLength = 0;
		for (int i = 0; i < points.size() - 1; i++)
			mapLength += points.get(i).distanceTo(points.get(i + 1).x, points.get(i + 1).y);
		// With share 0.25 of 400 map units, 100 units are left to walk. A 60-unit segment reduces
		// that to 40, and a following 80-unit segment then returns the point halfway along it.
		double rest = share * mapLength;
		for (int i = 0; i < points.size() - 1; i++) {
			RoutePoint p1 = points.get(i);
			RoutePoint p2 = points.get(i + 1);
			double segment = p1.distanceTo(p2.x, p2.y);
			// Zero-length segments are skipped so f never divides by zero; the new point takes the
			// level of the segment's start.
			if (segment > 0 && rest <= segment) {
				double f = rest / segment;
				return new RoutePoint(p1.x + (p2.x - p1.x) * f, p1.y + (p2.y - p1.y) * f, p1.level);
			}
			rest -= segment;
		}
		// Reached when rounding leaves rest beyond the last segment or when all segments have zero
		// length; the copy is a new object, separate from the stored point.
		return points.get(points.size() - 1).copy();
	}

	/** The length (m) covered by each means of transport, summed over the legs. */
	public Map<Integer, Double> calculateMotRouteLengths() {
		HashMap<Integer, Double> lengths = new HashMap<Integer, Double>();
		for (PartialTrip pt : partialTrips) {
			Double length = lengths.get(pt.getMot());
			// A null from the map means this mot has not been seen yet, so its sum starts at 0;
			// legs that share a mot are added together.
			lengths.put(pt.getMot(), (length != null ? length : 0) + pt.getLength());
		}
		return lengths;
	}

	public Odv getOrigin() {
		return partialTrips.isEmpty() ? null : partialTrips.get(0).getOrigin();
	}

	public Odv getDestination() {
		return partialTrips.isEmpty() ? null : partialTrips.get(partialTrips.size() - 1).getDestination();
	}

	/** The origin of the first public transport leg, null for a trip without one. */
	public Odv getFirstPublicTransportStop() {
		for (PartialTrip pt : partialTrips)
			if (!pt.isIndividualTransport() && !pt.isArtificialInterchange())
				return pt.getOrigin();
		return null;
	}

	/** The destination of the last public transport leg, null for a trip without one. */
	public Odv getLastPublicTransportStop() {
		// Keeps overwriting, so the result is the destination of the last qualifying leg.
		Odv stop = null;
		for (PartialTrip pt : partialTrips)
			if (!pt.isIndividualTransport() && !pt.isArtificialInterchange())
				stop = pt.getDestination();
		return stop;
	}

	/** The distance (m) covered by individual transport. */
	public int getITDistance() {
		int distance = 0;
		// Only legs with mot 99 or above count, and their itDistance, not their route length, is
		// what gets summed.
		for (PartialTrip pt : partialTrips)
			if (pt.isIndividualTransport())
				distance += pt.getITDistance();
		return distance;
	}

	/** The length of the trip's path in map units. */
	public float getRouteLength() {
		// Sums Route.getRouteLength in map units, unlike getTotalLength, which adds each leg's
		// getLength in metres.
		float length = 0;
		for (PartialTrip pt : partialTrips)
			if (pt.getRoute() != null)
				length += pt.getRoute().getRouteLength();
		return length;
	}

	/** The length (m) of all legs. */
	public double getTotalLength() {
		double length = 0;
		for (PartialTrip pt : partialTrips)
			length += pt.getLength();
		return length;
	}

	public long getPlannedDepartureStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(0).getPlannedDepartureStamp();
	}

	public long getPlannedArrivalStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(partialTrips.size() - 1).getPlannedArrivalStamp();
	}

	/**
	 * Uses real times where the leg has them and planned times otherwise; an empty trip gives -1.
	 */
	public long getRealtimeDepartureStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(0).getDepartureStamp();
	}

	public long getRealtimeArrivalStamp() {
		return partialTrips.isEmpty() ? -1 : partialTrips.get(partialTrips.size() - 1).getArrivalStamp();
	}

	public boolean isIndividualTransportTrip() {
		for (PartialTrip pt : partialTrips)
			if (!pt.isIndividualTransport())
				return false;
		// Reached only when no leg is public transport, yet an empty trip still gives false.
		return !partialTrips.isEmpty();
	}

	/** True when a leg of the trip goes by public transport. */
	public boolean isPartialPublicTransport() {
		return getFirstPublicTransportStop() != null;
	}

	/** An individual-transport trip with a bicycle leg. */
	public boolean isCycleTrip() {
		if (!isIndividualTransportTrip())
			return false;
		for (PartialTrip pt : partialTrips)
			if (pt.getMot() == 107)
				return true;
		return false;
	}

	/**
	 * The trip as HTML for sharing: a heading with origin and destination (only for the first
	 * trip), then times, duration, length and one paragraph per step.
	 */
	public String toHTML(Context context, boolean first) {
		// SimpleDateFormat uses the device's default time zone and locale.
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		StringBuilder sb = new StringBuilder();
		// getDestination is non-null whenever getOrigin is, since both need at least one leg.
		if (first && getOrigin() != null)
			sb.append("<h3>").append(TextUtils.htmlEncode(getOrigin().getFullName())).append(" - ")
					.append(TextUtils.htmlEncode(getDestination().getFullName())).append("</h3>");
		else
			sb.append("<hr/>");
		long duration = getRealtimeArrivalStamp() - getRealtimeDepartureStamp();
		// An empty trip gives -1 - -1 = 0, and so does a trip without times, so the duration is
		// estimated from the total length at the first leg's speed. For an empty trip, the mot -1
		// picks public transport speed.
		if (duration <= 0)
			duration = estimateDuration(getTotalLength(), partialTrips.isEmpty() ? -1 : partialTrips.get(0).getMot());
		// Minutes are truncated, so 5399000 ms shows as 89 min; 12345 m shows as 12.3 km, with the
		// default locale's decimal mark.
		sb.append("<p>").append(time.format(new Date(getRealtimeDepartureStamp()))).append(" - ")
				.append(time.format(new Date(getRealtimeArrivalStamp()))).append(" (").append(duration / 60000)
				.append(" min, ").append(new DecimalFormat("0.0").format(getTotalLength() / 1000)).append(" km)</p>");
		for (TripEvent event : TripEvent.generateFromTrip(this, false)) {
			sb.append("<p>");
			if (event.getTime() != -1)
				sb.append(time.format(new Date(event.getPlannedTime()))).append(" ");
			// Action names map to I18n keys of the form "TripAction.<name>", such as
			// "TripAction.ENTER_VEHICLE".
			sb.append(TextUtils.htmlEncode(I18n.get("TripAction." + event.getActionName())));
			if (event.getLocation() != null && event.getLocation().getFullName().length() > 0)
				sb.append(" ").append(TextUtils.htmlEncode(event.getLocation().getFullName()));
			if (event.getDisplayLineName() != null && event.getDisplayLineName().length() > 0)
				sb.append("<br/>").append(TextUtils.htmlEncode(event.getDisplayLineName()));
			// Only turn-instruction children are rendered, each on its own line under its step.
			for (TripEvent child : event.getChildEvents())
				if (child.isTurnInstruction())
					sb.append("<br/>").append(turnInstructionsToHtml(child.getActionName(), child.getMot(),
							child.getLocation(), child.getDistance()));
			sb.append("</p>");
		}
		return sb.toString();
	}

	/**
	 * One turn instruction as text: "TripAction.&lt;mot&gt;.&lt;action&gt;" (or "TripAction.&lt;action&gt;"),
	 * put into the "TripAction.Companion.Template" with the distance when there is one, followed by
	 * the street name; HTML encoded.
	 */
	public String turnInstructionsToHtml(String action, int mot, Odv location, int distance) {
		// For mot 100 and action LEFT, "TripAction.100.LEFT" is looked up first, then
		// "TripAction.LEFT".
		String key = "TripAction." + mot + "." + action;
		String text = I18n.has(key) ? I18n.get(key) : I18n.get("TripAction." + action);
		if (distance > 0)
			text = I18n.get("TripAction.Companion.Template").replace("<Distance>", "" + distance).replace("<Text>", text);
		if (location != null && location.getName() != null && location.getName().length() > 0)
			text += " " + location.getName();
		// Encoding is done once at the end, so the appended street name is escaped as well.
		return TextUtils.htmlEncode(text);
	}

	public String getAdditionalTripCalculationIndex() {
		return additionalTripCalculationIndex;
	}

	public ElevationData getElevationData() {
		return elevationData;
	}

	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public String getLabel() {
		return label;
	}

	public PartialTrip getPartialTrip(int index) {
		return partialTrips.get(index);
	}

	public int getPartialTripCount() {
		return partialTrips.size();
	}

	public List<PartialTrip> getPartialTrips() {
		return partialTrips;
	}

	public int getRealTimeExplanation() {
		return realTimeExplanation;
	}

	public String getRequestId() {
		return requestId;
	}

	public int getResultIndex() {
		return resultIndex;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getTag() {
		return tag;
	}

	public ArrayList<String> getTariffZones() {
		return tariffZones;
	}

	public ArrayList<Ticket> getTickets() {
		return tickets;
	}

	public ArrayList<Integer> getViaIndices() {
		return viaIndices;
	}

	public void setAdditionalTripCalculationIndex(String additionalTripCalculationIndex) {
		this.additionalTripCalculationIndex = additionalTripCalculationIndex;
	}

	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
	}

	public void setGenericAttributes(HashMap<String, String> genericAttributes) {
		this.genericAttributes = genericAttributes;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setRealTimeExplanation(int realTimeExplanation) {
		this.realTimeExplanation = realTimeExplanation;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
