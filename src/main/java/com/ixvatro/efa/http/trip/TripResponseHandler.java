package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.EfaResponseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the trips of a trip reply (and of trips saved by TripResponseCreator) into Trip objects,
 * passing each to the live listener (source: the request) as soon as it is complete. The reply,
 * in the compact "efa" dialect:
 * <pre>
 * /efa/ts/tp                       one trip: ix (result index), lb (label), aci (additional
 *                                  calculation index), rte (real-time explanation),
 *                                  vis/vi (leg index of each via), attrs/attr/{n,v}
 * /efa/ts/tp/ls/l                  one leg: mot, tc (trip code), d (distance in m), attrs/attr/{n,v}
 * /efa/ts/tp/ls/l/m                line: n, nu, de, des (towards), dv/{br, li, su, dct, pr, ne}
 * /efa/ts/tp/ls/l/ps/p             origin then destination: n, pc, ty, pl (platform),
 *                                  r/{id, gid, c "x,y"}, st/{da yyyyMMdd, t HHmm, rda, rt} (planned, real)
 * /efa/ts/tp/ls/l/pt               path "x,y x,y …"
 * /efa/ts/tp/ls/l/tis/ti           turn instruction: ty (action), n, c "x,y", lv, ds, attrs/attr/{n,v}
 * /efa/ts/tp/tcs/tc                fare: n, fa (adult), fc (child), net, pe, ua, uc, un, ida, idc,
 *                                  cat, ix (index of the leg it belongs to)
 * /efa/ts/tp/zs/z                  tariff zone
 * </pre>
 */
public class TripResponseHandler extends EfaResponseHandler {
	private final ArrayList<Trip> trips;
	private final TripRequest request;
	private LiveUpdateListener liveListener;

	private Trip trip;
	private PartialTrip partialTrip;
	private Odv point;
	private int pointIndex;
	private TurnInstruction turnInstruction;
	private Ticket adult;
	private Ticket child;
	private int ticketLeg = -1;
	private String attrName;
	private String date;
	private String realDate;

	public TripResponseHandler(ArrayList<Trip> trips) {
		this(trips, null);
	}

	public TripResponseHandler(ArrayList<Trip> trips, TripRequest request) {
		this.trips = trips;
		this.request = request;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!isActive())
			return;
		super.startElement(uri, localName, qName, attributes);
		String p = getPath();
		if (p.equals("/efa/ts/tp")) {
			trip = new Trip();
		} else if (p.equals("/efa/ts/tp/ls/l")) {
			partialTrip = new PartialTrip();
			partialTrip.setLine(new Line());
			pointIndex = 0;
		} else if (p.equals("/efa/ts/tp/ls/l/ps/p")) {
			point = new Odv();
			date = null;
			realDate = null;
		} else if (p.equals("/efa/ts/tp/ls/l/tis/ti")) {
			turnInstruction = new TurnInstruction();
		} else if (p.equals("/efa/ts/tp/tcs/tc")) {
			adult = new Ticket();
			child = new Ticket();
			ticketLeg = -1;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!isActive())
			return;
		String p = getPath();
		String text = getText();
		if (p.startsWith("/efa/ts/tp/ls/l/ps/p/"))
			endPoint(p.substring("/efa/ts/tp/ls/l/ps/p/".length()), text);
		else if (p.startsWith("/efa/ts/tp/ls/l/tis/ti/"))
			endTurnInstruction(p.substring("/efa/ts/tp/ls/l/tis/ti/".length()), text);
		else if (p.startsWith("/efa/ts/tp/ls/l/m/"))
			endLine(partialTrip.getLine(), p.substring("/efa/ts/tp/ls/l/m/".length()), text);
		else if (p.startsWith("/efa/ts/tp/tcs/tc/"))
			endTicket(p.substring("/efa/ts/tp/tcs/tc/".length()), text);
		else if (p.equals("/efa/ts/tp/ls/l/ps/p")) {
			if (pointIndex++ == 0)
				partialTrip.setOrigin(point);
			else
				partialTrip.setDestination(point);
		} else if (p.equals("/efa/ts/tp/ls/l/tis/ti")) {
			partialTrip.getTurnInstructions().add(turnInstruction);
		} else if (p.equals("/efa/ts/tp/ls/l/mot")) {
			partialTrip.setMot(Integer.parseInt(text.trim()));
		} else if (p.equals("/efa/ts/tp/ls/l/tc")) {
			partialTrip.setTripCode(text);
		} else if (p.equals("/efa/ts/tp/ls/l/d")) {
			partialTrip.setITDistance(Integer.parseInt(text.trim()));
		} else if (p.equals("/efa/ts/tp/ls/l/pt")) {
			Route route = new Route(Odv.DEFAULT_MAP_TYPE);
			Route.parseRoute(route, text, 0, partialTrip.getTurnInstructions());
			partialTrip.setRoute(route);
			partialTrip.setCoordString(text);
		} else if (p.equals("/efa/ts/tp/ls/l/attrs/attr/n") || p.equals("/efa/ts/tp/attrs/attr/n")) {
			attrName = text;
		} else if (p.equals("/efa/ts/tp/ls/l/attrs/attr/v")) {
			partialTrip.getGenericAttributes().put(attrName, text);
		} else if (p.equals("/efa/ts/tp/attrs/attr/v")) {
			if (trip.getGenericAttributes() == null)
				trip.setGenericAttributes(new HashMap<String, String>());
			trip.getGenericAttributes().put(attrName, text);
		} else if (p.equals("/efa/ts/tp/ls/l")) {
			trip.addPartialTrip(partialTrip);
		} else if (p.equals("/efa/ts/tp/ix")) {
			trip.setResultIndex(Integer.parseInt(text.trim()));
		} else if (p.equals("/efa/ts/tp/lb")) {
			trip.setLabel(text);
		} else if (p.equals("/efa/ts/tp/aci")) {
			trip.setAdditionalTripCalculationIndex(text);
		} else if (p.equals("/efa/ts/tp/rte")) {
			trip.setRealTimeExplanation(Integer.parseInt(text.trim()));
		} else if (p.equals("/efa/ts/tp/vis/vi")) {
			trip.getViaIndices().add(Integer.parseInt(text.trim()));
		} else if (p.equals("/efa/ts/tp/zs/z")) {
			trip.getTariffZones().add(text);
		} else if (p.equals("/efa/ts/tp/tcs/tc")) {
			endTicket();
		} else if (p.equals("/efa/ts/tp")) {
			trip.setSessionId(getSessionID());
			trip.setRequestId(getRequestID());
			trips.add(trip);
			if (liveListener != null)
				liveListener.onContentUpdate(request, trip);
		}
		super.endElement(uri, localName, qName);
	}

	private void endPoint(String field, String text) {
		if (setPointField(point, field, text))
			return;
		if (field.equals("ty"))
			point.setType(text);
		else if (field.equals("pl"))
			point.setPlatformString(text);
		else if (field.equals("r/gid"))
			point.getAdditionalStopInformation().globalId = text;
		else if (field.equals("st/da"))
			date = text;
		else if (field.equals("st/t"))
			point.setPlannedTime(stamp(date, text));
		else if (field.equals("st/rda"))
			realDate = text;
		else if (field.equals("st/rt"))
			point.setRealTime(stamp(realDate, text));
	}

	private void endTurnInstruction(String field, String text) {
		if (field.equals("ty"))
			turnInstruction.setAction(text);
		else if (field.equals("n"))
			turnInstruction.setLocationName(text);
		else if (field.equals("lv"))
			turnInstruction.setLevel(Integer.parseInt(text.trim()));
		else if (field.equals("ds"))
			turnInstruction.setDistance(Integer.parseInt(text.trim()));
		else if (field.equals("c")) {
			String[] c = text.split(",");
			if (c.length == 2) {
				turnInstruction.setX(Float.parseFloat(c[0]));
				turnInstruction.setY(Float.parseFloat(c[1]));
			}
		} else if (field.equals("attrs/attr/n"))
			attrName = text;
		else if (field.equals("attrs/attr/v"))
			turnInstruction.addAttribute(attrName, text);
	}

	private static void endLine(Line line, String field, String text) {
		if (setLineField(line, field, text))
			return;
		if (field.equals("de"))
			line.setDescription(text);
		else if (field.equals("des"))
			line.setDestination(text);
		else if (field.equals("dv/br"))
			line.setBranch(text);
	}

	private void endTicket(String field, String text) {
		text = text.trim();
		if (field.equals("n")) {
			adult.setKey(text);
			adult.setName(Ticket.getTranslatedName(text));
			child.setKey(text + ".Child");
			child.setName(Ticket.getTranslatedNameChild(text));
		} else if (field.equals("fa") && text.length() > 0)
			adult.setFare(Float.parseFloat(text));
		else if (field.equals("fc") && text.length() > 0)
			child.setFare(Float.parseFloat(text));
		else if (field.equals("net")) {
			adult.setTrafficNetworkId(text);
			child.setTrafficNetworkId(text);
		} else if (field.equals("pe")) {
			adult.setPerson(text);
			child.setPerson(text);
		} else if (field.equals("ua") && text.length() > 0)
			adult.setUnits(text);
		else if (field.equals("uc") && text.length() > 0)
			child.setUnits(text);
		else if (field.equals("un")) {
			adult.setUnitName(text);
			child.setUnitName(text);
		} else if (field.equals("ida"))
			adult.setUid(text);
		else if (field.equals("idc"))
			child.setUid(text);
		else if (field.equals("cat")) {
			adult.setCategory(text);
			child.setCategory(text);
		} else if (field.equals("ix") && text.length() > 0)
			ticketLeg = Integer.parseInt(text);
	}

	/** Keeps the priced tickets of a fare, with the trip and with the leg it names. */
	private void endTicket() {
		for (Ticket t : new Ticket[] { adult, child }) {
			if (t.getFare() > 0) {
				trip.addTicket(t);
				if (ticketLeg >= 0 && ticketLeg < trip.getPartialTripCount())
					trip.getPartialTrip(ticketLeg).getTickets().add(t);
			}
		}
	}
}
