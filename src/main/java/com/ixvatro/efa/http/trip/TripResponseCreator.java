package com.ixvatro.efa.http.trip;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Writes a trip as a trip reply (the format TripResponseHandler describes), so that a saved trip
 * is read back by the same handler.
 */
public class TripResponseCreator {
	private final Trip trip;
	private final StringBuilder sb = new StringBuilder();

	public TripResponseCreator(Trip trip) {
		this.trip = trip;
	}

	public String toXml() {
		sb.setLength(0);
		sb.append("<efa>");
		if (trip.getSessionId() != null || trip.getRequestId() != null) {
			sb.append("<pas>");
			param("sessionID", trip.getSessionId());
			param("requestID", trip.getRequestId());
			sb.append("</pas>");
		}
		sb.append("<ts><tp>");
		element("ix", "" + trip.getResultIndex());
		element("lb", trip.getLabel());
		element("aci", trip.getAdditionalTripCalculationIndex());
		element("rte", "" + trip.getRealTimeExplanation());
		if (!trip.getViaIndices().isEmpty()) {
			sb.append("<vis>");
			for (Integer i : trip.getViaIndices())
				element("vi", "" + i);
			sb.append("</vis>");
		}
		attributes(trip.getGenericAttributes());
		sb.append("<ls>");
		for (PartialTrip pt : trip.getPartialTrips())
			leg(pt);
		sb.append("</ls>");
		if (!trip.getTickets().isEmpty()) {
			sb.append("<tcs>");
			for (Ticket t : trip.getTickets())
				ticket(t);
			sb.append("</tcs>");
		}
		if (!trip.getTariffZones().isEmpty()) {
			sb.append("<zs>");
			for (String z : trip.getTariffZones())
				element("z", z);
			sb.append("</zs>");
		}
		sb.append("</tp></ts></efa>");
		return sb.toString();
	}

	private void leg(PartialTrip pt) {
		sb.append("<l>");
		element("mot", "" + pt.getMot());
		element("tc", pt.getTripCode());
		element("d", "" + pt.getITDistance());
		Line line = pt.getLine();
		sb.append("<m>");
		element("n", line.getName());
		element("nu", line.getNumber());
		element("de", line.getDescription());
		element("des", line.getDestination());
		sb.append("<dv>");
		element("br", line.getBranch());
		element("li", line.getId());
		element("su", line.getExtension());
		element("dct", line.getDirection());
		element("pr", line.getProject());
		element("ne", line.getNet());
		sb.append("</dv></m><ps>");
		point(pt.getOrigin());
		point(pt.getDestination());
		sb.append("</ps>");
		if (pt.getRoute() != null && pt.getRoute().getNumRoutePoints() > 0) {
			StringBuilder path = new StringBuilder();
			for (RoutePoint rp : pt.getRoute().getPoints())
				path.append(path.length() > 0 ? " " : "").append(rp.x).append(',').append(rp.y);
			element("pt", path.toString());
		}
		if (!pt.getTurnInstructions().isEmpty()) {
			sb.append("<tis>");
			for (TurnInstruction ti : pt.getTurnInstructions()) {
				sb.append("<ti>");
				element("ty", ti.getAction());
				element("n", ti.getLocationName());
				element("c", ti.getX() + "," + ti.getY());
				element("lv", "" + ti.getLevel());
				element("ds", "" + ti.getDistance());
				attributes(ti.getAttributes());
				sb.append("</ti>");
			}
			sb.append("</tis>");
		}
		attributes(pt.getGenericAttributes());
		sb.append("</l>");
	}

	private void point(Odv odv) {
		sb.append("<p>");
		element("n", odv.getName());
		element("pc", odv.getPlaceName());
		element("ty", odv.getType());
		element("pl", odv.getPlatformString());
		sb.append("<r>");
		element("id", odv.getID());
		element("gid", odv.getAdditionalStopInformation().globalId);
		if (odv.hasValidCoordinates())
			element("c", odv.getCoordX() + "," + odv.getCoordY());
		sb.append("</r><st>");
		if (odv.getPlannedTime() != -1) {
			element("da", new SimpleDateFormat("yyyyMMdd").format(new Date(odv.getPlannedTime())));
			element("t", new SimpleDateFormat("HHmm").format(new Date(odv.getPlannedTime())));
		}
		if (odv.getRealTime() != -1) {
			element("rda", new SimpleDateFormat("yyyyMMdd").format(new Date(odv.getRealTime())));
			element("rt", new SimpleDateFormat("HHmm").format(new Date(odv.getRealTime())));
		}
		sb.append("</st></p>");
	}

	private void ticket(Ticket t) {
		sb.append("<tc>");
		element("n", t.getKey());
		element("fa", "" + t.getFare());
		element("net", t.getTrafficNetworkId());
		element("pe", t.getPerson());
		element("ua", t.getUnits());
		element("un", t.getUnitName());
		element("ida", t.getUid());
		element("cat", t.getCategory());
		for (int i = 0; i < trip.getPartialTripCount(); i++)
			if (trip.getPartialTrip(i).getTickets().contains(t)) {
				element("ix", "" + i);
				break;
			}
		sb.append("</tc>");
	}

	private void attributes(Map<String, String> attributes) {
		if (attributes == null || attributes.isEmpty())
			return;
		sb.append("<attrs>");
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			sb.append("<attr>");
			element("n", e.getKey());
			element("v", e.getValue());
			sb.append("</attr>");
		}
		sb.append("</attrs>");
	}

	private void param(String name, String value) {
		if (value == null)
			return;
		sb.append("<pa>");
		element("n", name);
		element("v", value);
		sb.append("</pa>");
	}

	private void element(String name, String value) {
		if (value == null)
			return;
		sb.append('<').append(name).append('>');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else
				sb.append(c);
		}
		sb.append("</").append(name).append('>');
	}
}
