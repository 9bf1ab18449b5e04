/*
 * Builds an XmlElement tree in the trip reply layout from one Trip. toXml writes the session and
 * request parameters, then the trip's header fields, its legs, fares and tariff zones, handing
 * each leg to leg, each stop to point and each fare to ticket. Every element is made through child
 * and element, which use the encoding toXml takes from the root, so toXml must run before any of
 * them. A null value writes no element, and an empty list writes no wrapper element.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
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
 * is read back by the same handler. A fare's adult and child tickets (keys K and K.Child) go into
 * one tc element, as the reply carries them.
 */
public class TripResponseCreator {
	/**
	 * Key suffix that marks a child ticket, so "K.Child" pairs with the adult ticket "K".
	 */
	private static final String CHILD = ".Child";

	private final Trip trip;
	private String encoding;

	public TripResponseCreator(Trip trip) {
		this.trip = trip;
	}

	public XmlElement toXml() {
		XmlElement efa = new XmlElement("efa");
		// Must be set before the first child() call, because child gives this encoding to every
		// new element.
		encoding = efa.getEncoding();
		// The pas wrapper appears only if at least one ID exists, and param skips whichever one is
		// null.
		if (trip.getSessionId() != null || trip.getRequestId() != null) {
			XmlElement pas = child(efa, "pas");
			param(pas, "sessionID", trip.getSessionId());
			param(pas, "requestID", trip.getRequestId());
		}
		XmlElement tp = child(child(efa, "ts"), "tp");
		element(tp, "ix", "" + trip.getResultIndex());
		element(tp, "lb", trip.getLabel());
		element(tp, "aci", trip.getAdditionalTripCalculationIndex());
		element(tp, "rte", "" + trip.getRealTimeExplanation());
		if (!trip.getViaIndices().isEmpty()) {
			XmlElement vis = child(tp, "vis");
			for (Integer i : trip.getViaIndices())
				element(vis, "vi", "" + i);
		}
		attributes(tp, trip.getGenericAttributes());
		// The ls wrapper is always written, and before tcs, so a reader has counted the legs when
		// it meets a fare's ix.
		XmlElement ls = child(tp, "ls");
		for (PartialTrip pt : trip.getPartialTrips())
			leg(ls, pt);
		if (!trip.getTickets().isEmpty()) {
			XmlElement tcs = child(tp, "tcs");
			// For tickets K and K.Child, K writes one tc holding both fares, and K.Child is
			// skipped because adultOf finds K; a lone Z.Child has no adult and gets its own tc.
			for (Ticket t : trip.getTickets())
				if (!isChild(t) || adultOf(t) == null)
					ticket(tcs, t);
		}
		if (!trip.getTariffZones().isEmpty()) {
			XmlElement zs = child(tp, "zs");
			for (String z : trip.getTariffZones())
				element(zs, "z", z);
		}
		return efa;
	}

	private void leg(XmlElement ls, PartialTrip pt) {
		XmlElement l = child(ls, "l");
		element(l, "mot", "" + pt.getMot());
		element(l, "tc", pt.getTripCode());
		element(l, "d", "" + pt.getITDistance());
		Line line = pt.getLine();
		XmlElement m = child(l, "m");
		element(m, "n", line.getName());
		element(m, "nu", line.getNumber());
		element(m, "de", line.getDescription());
		element(m, "des", line.getDestination());
		XmlElement dv = child(m, "dv");
		element(dv, "br", line.getBranch());
		element(dv, "li", line.getId());
		element(dv, "su", line.getExtension());
		element(dv, "dct", line.getDirection());
		element(dv, "pr", line.getProject());
		element(dv, "ne", line.getNet());
		XmlElement ps = child(l, "ps");
		point(ps, pt.getOrigin());
		point(ps, pt.getDestination());
		// Route points become "x,y" pairs joined by single spaces, for example "x1,y1 x2,y2"; a
		// missing or empty route writes no pt.
		if (pt.getRoute() != null && pt.getRoute().getNumRoutePoints() > 0) {
			StringBuilder path = new StringBuilder();
			for (RoutePoint rp : pt.getRoute().getPoints())
				path.append(path.length() > 0 ? " " : "").append(rp.x).append(',').append(rp.y);
			element(l, "pt", path.toString());
		}
		if (!pt.getTurnInstructions().isEmpty()) {
			XmlElement tis = child(l, "tis");
			for (TurnInstruction ti : pt.getTurnInstructions()) {
				XmlElement e = child(tis, "ti");
				element(e, "ty", ti.getAction());
				element(e, "n", ti.getLocationName());
				element(e, "c", ti.getX() + "," + ti.getY());
				element(e, "lv", "" + ti.getLevel());
				element(e, "ds", "" + ti.getDistance());
				attributes(e, ti.getAttributes());
			}
		}
		if (!pt.getNotes().isEmpty()) {
			XmlElement ns = child(l, "ns");
			for (Note n : pt.getNotes()) {
				XmlElement no = child(ns, "no");
				element(no, "he", n.getHeader());
				element(no, "tx", n.getText());
			}
		}
		attributes(l, pt.getGenericAttributes());
	}

	private void point(XmlElement ps, Odv odv) {
		XmlElement p = child(ps, "p");
		element(p, "n", odv.getName());
		element(p, "pc", odv.getPlaceName());
		element(p, "ty", odv.getType());
		element(p, "pl", odv.getPlatformString());
		XmlElement r = child(p, "r");
		element(r, "id", odv.getID());
		element(r, "gid", odv.getAdditionalStopInformation().globalId);
		// Coordinates are written only when the point reports them valid.
		if (odv.hasValidCoordinates())
			element(r, "c", odv.getCoordX() + "," + odv.getCoordY());
		XmlElement st = child(p, "st");
		// A time of -1 means none and writes nothing. The date goes before the time because the
		// reader needs da when it meets t, and SimpleDateFormat uses the device's default time
		// zone.
		if (odv.getPlannedTime() != -1) {
			element(st, "da", new SimpleDateFormat("yyyyMMdd").format(new Date(odv.getPlannedTime())));
			element(st, "t", new SimpleDateFormat("HHmm").format(new Date(odv.getPlannedTime())));
		}
		if (odv.getRealTime() != -1) {
			element(st, "rda", new SimpleDateFormat("yyyyMMdd").format(new Date(odv.getRealTime())));
			element(st, "rt", new SimpleDateFormat("HHmm").format(new Date(odv.getRealTime())));
		}
	}

	private static boolean isChild(Ticket t) {
		// A ticket with a null key never counts as a child.
		return t.getKey() != null && t.getKey().endsWith(CHILD);
	}

	private Ticket adultOf(Ticket child) {
		// Precondition: isChild(child) is true, so for "K.Child" the key cut to "K" is safe.
		String key = child.getKey().substring(0, child.getKey().length() - CHILD.length());
		for (Ticket t : trip.getTickets())
			if (key.equals(t.getKey()))
				return t;
		return null;
	}

	private Ticket childOf(Ticket adult) {
		for (Ticket t : trip.getTickets())
			if ((adult.getKey() + CHILD).equals(t.getKey()))
				return t;
		return null;
	}

	/** One fare: an adult ticket with its child ticket, or a child ticket alone. */
	private void ticket(XmlElement tcs, Ticket t) {
		// If t is a child, adult stays null; otherwise its child partner is looked up by key, and
		// may be null.
		Ticket adult = isChild(t) ? null : t;
		Ticket child = isChild(t) ? t : childOf(t);
		Ticket any = adult != null ? adult : child;
		XmlElement tc = child(tcs, "tc");
		String key = any.getKey();
		// n always carries the base key, so a lone "Z.Child" is written as "Z" with only the child
		// fields.
		element(tc, "n", isChild(any) ? key.substring(0, key.length() - CHILD.length()) : key);
		if (adult != null) {
			element(tc, "fa", "" + adult.getFare());
			element(tc, "ua", adult.getUnits());
			element(tc, "ida", adult.getUid());
		}
		if (child != null) {
			element(tc, "fc", "" + child.getFare());
			element(tc, "uc", child.getUnits());
			element(tc, "idc", child.getUid());
		}
		element(tc, "net", any.getTrafficNetworkId());
		element(tc, "pe", any.getPerson());
		element(tc, "un", any.getUnitName());
		element(tc, "cat", any.getCategory());
		// ix is the index of the first leg whose ticket list contains this fare's ticket, and no
		// ix is written when no leg has it.
		for (int i = 0; i < trip.getPartialTripCount(); i++)
			if (trip.getPartialTrip(i).getTickets().contains(any)) {
				element(tc, "ix", "" + i);
				break;
			}
	}

	private void attributes(XmlElement parent, Map<String, String> attributes) {
		// A null or empty map writes no attrs wrapper.
		if (attributes == null || attributes.isEmpty())
			return;
		XmlElement attrs = child(parent, "attrs");
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			XmlElement attr = child(attrs, "attr");
			element(attr, "n", e.getKey());
			element(attr, "v", e.getValue());
		}
	}

	private void param(XmlElement pas, String name, String value) {
		if (value == null)
			return;
		XmlElement pa = child(pas, "pa");
		element(pa, "n", name);
		element(pa, "v", value);
	}

	private XmlElement child(XmlElement parent, String name) {
		XmlElement e = new XmlElement(name, encoding);
		parent.addChild(e);
		return e;
	}

	private void element(XmlElement parent, String name, String value) {
		// A null value adds no element at all, not an empty one.
		if (value != null)
			child(parent, name).setContent(value);
	}
}
