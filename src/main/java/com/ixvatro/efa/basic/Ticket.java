/*
 * Holds one fare's data, either set by a parser or copied from another Ticket, and formats it for
 * display. Names are looked up through I18n keys built from the fare key. The fare is formatted as
 * currency using the configured currency code. A fare of -1 means none was set.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;

import com.ixvatro.efa.ticketing.TicketExtension;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * A fare of a trip or a ticket of the ticket shop: name, key, fare (in currency units), units,
 * network, person category. Names are translated through the I18n keys "Ticket.&lt;key&gt;".
 */
public class Ticket implements Serializable {
	private String name;
	private String key;
	/**
	 * Stays -1 until set; setFare(int) widens to float, so 250 becomes 250.0.
	 */
	private float fare = -1;
	private String units;
	private String unitName;
	private String trafficNetworkId;
	private String person;
	private String uid;
	private String category;
	private String touchedZones;
	private boolean purchasable;
	/**
	 * Extra key/value pairs; getAttribute returns null for a key that was never stored.
	 */
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	/** Shop data a ticketing backend attaches to the fare ticket. */
	private TicketExtension ticketExtension;
	/** Name of the ticketing backend that is to sell this ticket. */
	private String selectedTicketingBackend;

	public Ticket() {
	}

	/**
	 * Copies each field: strings are immutable and attributes get their own map. The
	 * TicketExtension, however, is the same object as the source's, so changes to it show through
	 * both tickets.
	 */
	public Ticket(Ticket other) {
		this.name = other.name;
		this.key = other.key;
		this.fare = other.fare;
		this.units = other.units;
		this.unitName = other.unitName;
		this.trafficNetworkId = other.trafficNetworkId;
		this.person = other.person;
		this.uid = other.uid;
		this.category = other.category;
		this.touchedZones = other.touchedZones;
		this.purchasable = other.purchasable;
		this.attributes.putAll(other.attributes);
		this.ticketExtension = other.ticketExtension;
		this.selectedTicketingBackend = other.selectedTicketingBackend;
	}

	/** The translated name of a fare key, the key itself without a translation. */
	public static String getTranslatedName(String key) {
		// Key "Adult" looks up "Ticket.Adult"; without that entry the raw key "Adult" comes back.
		return I18n.has("Ticket." + key) ? I18n.get("Ticket." + key) : key;
	}

	/** The translated child name of a fare key ("Ticket.&lt;key&gt;.Child"). */
	public static String getTranslatedNameChild(String key) {
		// Appends ".Child" before the lookup, so key "Adult" checks "Ticket.Adult.Child" and falls
		// back to "Adult.Child".
		return getTranslatedName(key + ".Child");
	}

	/** The fare in the configured currency, e.g. "2,50 €". */
	public String getFormattedFare() {
		// The German locale fixes symbol placement and the decimal comma, while the currency
		// itself comes from AppConfig, so the symbol follows Ticket_CurrencyCode. A new format is
		// built on every call.
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.GERMANY);
		format.setCurrency(Currency.getInstance(AppConfig.getInstance().Ticket_CurrencyCode));
		return format.format(fare);
	}

	public String getFormattedPrice() {
		return getFormattedFare();
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public float getFare() {
		return fare;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getPerson() {
		return person;
	}

	public String getTouchedZones() {
		return touchedZones;
	}

	public String getTrafficNetworkId() {
		return trafficNetworkId;
	}

	public String getUid() {
		return uid;
	}

	public String getUnitName() {
		return unitName;
	}

	public String getUnits() {
		return units;
	}

	public boolean isPurchasable() {
		return purchasable;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setFare(float fare) {
		this.fare = fare;
	}

	public void setFare(int fare) {
		this.fare = fare;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public void setTicketExtension(TicketExtension ticketExtension) {
		this.ticketExtension = ticketExtension;
	}

	public String getSelectedTicketingBackend() {
		return selectedTicketingBackend;
	}

	public void setSelectedTicketingBackend(String selectedTicketingBackend) {
		this.selectedTicketingBackend = selectedTicketingBackend;
	}

	public void setPurchasable(boolean purchasable) {
		this.purchasable = purchasable;
	}

	public void setTrafficNetworkId(String trafficNetworkId) {
		this.trafficNetworkId = trafficNetworkId;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public void setUnits(String units) {
		this.units = units;
	}
}
