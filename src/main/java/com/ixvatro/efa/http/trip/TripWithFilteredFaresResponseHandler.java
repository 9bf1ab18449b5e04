/*
 * Parses a trip response as a SAX stream and turns each fare element into an adult and a child
 * Ticket, adding those with a positive fare to the list given to the constructor. startElement
 * appends each element's local name to xPath and endElement strips it again, so the path suffix
 * shows which field just ended. Each /ts/tp start creates a new Trip and clears the
 * per-partial-trip ticket map, and each /ts/tp/tcs/tc start creates a fresh ticket pair. The child
 * elements then fill in that pair. Once abort() clears the active flag, every callback returns at
 * once.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TripWithFilteredFaresResponseHandler extends EfaResponseHandler {
	private PartialTrip currentPartialTrip;
	private Trip currentTrip = null;
	private Ticket currentTicketAdult;
	private Ticket currentTicketChild;
	
	private final TurnInstruction currentTurnInstruction=null;
	private final TurnInstruction previousTurnInstruction=null;
	private final ArrayList<Ticket> tickets;	
	/**
	 * Maps a partial-trip index to the adult tickets assigned from that index onward; it is
	 * cleared whenever a new /ts/tp begins.
	 */
	private final HashMap<Integer, ArrayList<Ticket>> partialTripTickets = new HashMap<Integer, ArrayList<Ticket>>();
	
	private String requestID;
	private String serverID;
	private String sessionID;
	
	/**
	 * Only abort() changes this flag, and nothing in this class sets it back to true.
	 */
	private boolean active = true;

	/**
	 * Slash-joined local names of the open elements, e.g. "/ts/tp/tcs/tc/fa" while inside a fare
	 * element.
	 */
	private String xPath = "";
	private String innerText;
	private HttpRequest request;
		
	public void abort() {
	  this.active=false;	
	}
	public TripWithFilteredFaresResponseHandler(ArrayList<Ticket> tickets) {		
		this.tickets = tickets;
	}
	
	public TripWithFilteredFaresResponseHandler(ArrayList<Ticket> tickets, HttpRequest request) {		
		this(tickets);
		this.request = request;
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(!active) return;
		super.characters(ch, start, length);
		// Text is accumulated because SAX may deliver one text node across several calls;
		// startElement resets it, so on an end tag it holds only the text after the last element
		// start.
		innerText += new String(ch, start, length);
	}
	
	public void endDocument () throws SAXException {
		if(!active) return;
		super.endDocument();
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(!active) return;
		super.endElement(uri, localName, qName);
	
		// Each end tag matches at most one suffix branch; the ticket fields rely on the tc start
		// having already created both tickets.
		if(this.xPath.endsWith("/ts/tp/tcs/tc/n")) {
			String name = Ticket.getTranslatedName(this.innerText);
			String nameChild = Ticket.getTranslatedNameChild(this.innerText);
			String taxiKey = "";
			if(AppConfig.getInstance().Ticket_SpecificNamingForTaxi)
				if(currentPartialTrip!=null && currentPartialTrip.getMot()==105)
					taxiKey+=".Taxi";
			
			currentTicketAdult.setName(name);
			// The adult key is the raw name text plus an optional ".Taxi" suffix, while the child
			// key always gets ".Child".
			currentTicketAdult.setKey(this.innerText+taxiKey);
			
			currentTicketChild.setName(nameChild);
			currentTicketChild.setKey(this.innerText+".Child");
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc/fa")) {
			// A blank fare leaves the fare unchanged; unparseable text sets -1, and since only
			// fares above zero are added at the tc end, such a ticket is dropped.
			if(this.innerText.trim().length()>0) {
				try {
					float fare = Float.parseFloat(this.innerText.trim());				
					currentTicketAdult.setFare(fare);
				} catch (NumberFormatException e) {
					currentTicketAdult.setFare(-1);
				}
			}
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc/net")) {
			String net=this.innerText.trim();
			currentTicketAdult.setTrafficNetworkId(net);
			currentTicketChild.setTrafficNetworkId(net);
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc/pe")) {
			String person=this.innerText.trim();
			currentTicketAdult.setPerson(person);
			currentTicketChild.setPerson(person);
			// This compares the untrimmed text; for "CHILD" the adult key gains ".Child" once,
			// e.g. "A" becomes "A.Child", and a key already ending that way stays as it is.
			if(this.innerText.equals("CHILD")) {
				if(!currentTicketAdult.getKey().endsWith(".Child")) {
					currentTicketAdult.setKey(currentTicketAdult.getKey()+".Child");				
				}
			}
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc/fc")) {
			if(this.innerText.trim().length()>0) {
				try {
					float fare = Float.parseFloat(this.innerText.trim());				
					currentTicketChild.setFare(fare);					
				} catch (NumberFormatException e) {					
					currentTicketChild.setFare(-1);
				}
			}
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc/ua")) {
			// Units are stored as trimmed text; blank text stores null.
			if(this.innerText.trim().length()>0) {
				try {
					String units = this.innerText.trim();					
					currentTicketAdult.setUnits(units);
				} catch (NumberFormatException e) {
					currentTicketAdult.setUnits(null);
				}
			}
			else
				currentTicketAdult.setUnits(null);
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc/uc")) {
			if(this.innerText.trim().length()>0) {
				try {
					String units = this.innerText.trim();					
					currentTicketChild.setUnits(units);
				} catch (NumberFormatException e) {
					currentTicketAdult.setUnits(null);
				}
			}
			else
				currentTicketChild.setUnits(null);
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc/un")) {
			currentTicketAdult.setUnitName(this.innerText);
			currentTicketChild.setUnitName(this.innerText);
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc/id")) {
			// The id and ida elements both set the adult uid, so whichever ends later wins.
			currentTicketAdult.setUid(this.innerText);
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc/ida")) {
			currentTicketAdult.setUid(this.innerText);
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc/idc")) {
			currentTicketChild.setUid(this.innerText);
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc/cat")) {
			currentTicketAdult.setCategory(this.innerText);
			currentTicketChild.setCategory(this.innerText);
		}
		else if(this.xPath.endsWith("/ts/tp/zs/z")) {
			currentTrip.getTariffZones().add(this.innerText);
		}
		else if (this.xPath.endsWith("/ts/tp/tcs/tc/ix") || this.xPath.endsWith("/ts/tp/tcs/tc/fromPR")) {
			try {
				// Non-numeric text throws here and is swallowed by the catch below, so no tickets
				// are mapped.
				Integer firstIndex = new Integer(this.innerText);
				
				if(AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
					// Fahrkarte ab dem ersten Index allen folgenden Teilstrecken der Fahrt zuordnen
					for(int i=firstIndex;i<currentTrip.getPartialTripCount();i++) {
						ArrayList<Ticket> tickets;
						if(!this.partialTripTickets.containsKey(i)) {
							tickets = new ArrayList<Ticket>();
							this.partialTripTickets.put(i, tickets);					
						}
						else
							tickets = this.partialTripTickets.get(i);
						
						/* FALLS der Teilstreckenindex, auf dem die Fahrkarte erstmals auftritt bereits (z.B. bei rückwärtsverlaufenden IDs) eine Fahrkarte enthält: nur dann hinzufügen, wenn es nicht dasselbe Objekt ist */
						if(tickets.contains(currentTicketAdult))
							break;
						
						tickets.add(currentTicketAdult);
					}		
				}
			}
			catch(Exception e2) {
			}
		}
		else if (this.xPath.endsWith("/ts/tp/tcs/tc/toPR")) {
			try {
				if(AppConfig.getInstance().Ticketing_UseVirtualTicketsOnAllPartialTrips) {
					new Integer(this.innerText);
				}
			}
			catch(Exception e2) {
			}
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc")) {
			// At the end of a fare element the adult ticket goes first when its name contains the
			// configured single-ticket identifier and is otherwise appended; the child ticket is
			// always appended after it.
			if(currentTicketAdult.getFare()>0) {
				// falls es ein administrierter Sofort-Ticketvorschlag ist: an die oberste Stelle setzen
				if(AppConfig.getInstance().Ticket_SingleTicketIdentifier!=null && currentTicketAdult.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)) {
					this.tickets.add(0, currentTicketAdult);
				}
				else {
					this.tickets.add(currentTicketAdult);										
				}
			}
			if(currentTicketChild.getFare()>0) {
				this.tickets.add(currentTicketChild);		
			}
		}
		
		// Drops the last path segment, e.g. "/ts/tp/tcs/tc/fa" becomes "/ts/tp/tcs/tc"; without
		// this on every end tag, the suffix checks would stop matching the open element.
		StringBuilder sb = new StringBuilder(xPath);
		sb.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = sb.toString();
	}
	
	public String getRequestID() {
		return requestID;
	}
	
	public String getServerID() {
		return serverID;
	}
	
	public String getSessionID() {
		return sessionID;
	}
	
	public boolean isActive() {
		return active;
	}

	public void startDocument () throws SAXException {
		if(!active) return;
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(!active) return;
		super.startElement(uri, localName, qName, attributes);
		this.innerText = "";
		this.xPath += "/" + localName;
		
		if(this.xPath.endsWith("/ts/tp")) {
			currentTrip = new Trip();
			this.partialTripTickets.clear();
		}
		else if(this.xPath.endsWith("/ts/tp/tcs/tc")) {
			currentTicketAdult = new Ticket();
			currentTicketChild = new Ticket();
		}
	}
}
