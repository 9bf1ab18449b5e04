/*
 * A record of one bought ticket: transaction time, ID, name, SKU, price, filled-in custom options,
 * barcode, description and optional holder details. toJson writes it as a Gson object and fromJson
 * rebuilds it, reducing custom options to name and value pairs along the way. isValid reads the
 * validUntil custom option and compares it with the ticketing manager's current timestamp, and
 * toString returns the JSON form.
 */
package com.ixvatro.efa.mentzticketing.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MentzTicketingPurchasedTicket implements Serializable {
	
	private final long transactionTime;
	private final String ticketName;
	private final String ticketID;
	private final String sku;
	private final float price;
	/**
	 * Keyed by option, but options compare by name only, so each name appears at most once.
	 */
	private final Map<MentzTicketingCustomOption,String> customOptions;
	private final String barcode;
	private final String description;
	private final String userName;
	private final String gender;
	private final String birthdate;
	
	/**
	 * Used by subclasses such as the balance type: numbers are zero, strings are null and the
	 * option map is an empty, modifiable HashMap.
	 */
	protected MentzTicketingPurchasedTicket() {
		this.transactionTime = 0;
		this.ticketID = null;
		this.ticketName = null;
		this.sku = null;
		this.price = 0.0f;
		this.customOptions = new HashMap<MentzTicketingCustomOption, String>();
		this.barcode = null;
		this.description = null;
		this.userName = null;
		this.gender = null;
		this.birthdate = null;
	}

	/**
	 * 
	 * @param transactionTime Time of transaction
	 * @param ticketID String representing ID of purchased ticket
	 * @param ticketName String representing name of purchased ticket
	 * @param sku String representing concrete child product SKU of purchased ticket
	 * @param price float representing price of purchased ticket
	 */
	public MentzTicketingPurchasedTicket(long transactionTime, String ticketID, String ticketName, String sku, float price,
		Map<MentzTicketingCustomOption, String> customOptions, String barcode, String description) {
		this.transactionTime = transactionTime;
		this.ticketID = ticketID;
		this.ticketName = ticketName;
		this.sku = sku;
		this.price = price;
		// Read-only view, so a null map throws NullPointerException; the holder fields stay null
		// in this form.
		this.customOptions = Collections.unmodifiableMap(customOptions);
		this.barcode = barcode;
		this.description = description;
		this.userName = null;
		this.gender = null;
		this.birthdate = null;
	}
	
	public MentzTicketingPurchasedTicket(long transactionTime, String ticketID, String ticketName, String sku, float price,
			Map<MentzTicketingCustomOption, String> customOptions, String barcode, String description, String userName, String gender, String birthdate) {
			this.transactionTime = transactionTime;
			this.ticketID = ticketID;
			this.ticketName = ticketName;
			this.sku = sku;
			this.price = price;
			// Wraps the options the same way as the shorter constructor, and this form also stores
			// user name, gender and birthdate.
			this.customOptions = Collections.unmodifiableMap(customOptions);
			this.barcode = barcode;
			this.description = description;
			this.userName = userName;
			this.gender = gender;
			this.birthdate = birthdate;
		}

	public boolean isValid() {
		boolean result = false;
		String value = null;
		String validUntil = null;
		
		// If several option names match ignoring case, the last one met in the map's iteration
		// order wins.
		for (Map.Entry<MentzTicketingCustomOption, String> customOption : customOptions.entrySet()) {
			if (customOption.getKey().getName().equalsIgnoreCase("validFrom")) {
				value = customOption.getValue();
			}else if(customOption.getKey().getName().equalsIgnoreCase("validUntil")) {
				validUntil = customOption.getValue();
			} 
		}
		
		// Without a validUntil option, the ticket counts as not valid.
		if (validUntil != null) {
			// A date the format cannot parse is caught and leaves the result false.
			try {
				// True only when the parsed end time lies strictly after the manager's current
				// timestamp; an end time equal to now gives false.
				result = MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(validUntil).getTime() - 
					MentzTicketingManager.nowTimeStamp()>0;
			} catch (ParseException e) {
			}
		}
		
		return result;
	}

	public long getTransactionTime() {
		return transactionTime;
	}

	public String getTicketID() {
		return ticketID;
	}

	public String getTicketName() {
		return ticketName;
	}

	public String getSku() {
		return sku;
	}

	public float getPrice() {
		return price;
	}

	public Map<MentzTicketingCustomOption, String> getCustomOptions() {
		return customOptions;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getDescription() {
		return description;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getGender() {
		return gender;
	}
	
	public String getBirthdate() {
		return birthdate;
	}
	
	public String toJson() {
		final JsonObject jObject = new JsonObject();

		// Gson turns null string values into JSON null, so missing fields are written as null
		// rather than left out; fromJson's isJsonNull checks handle this for the optional fields.
		jObject.addProperty("transactionTime", transactionTime);
		jObject.addProperty("ticketName", ticketName);
		jObject.addProperty("ticketID", ticketID);
		jObject.addProperty("sku", sku);
		jObject.addProperty("price", price);

		final JsonArray jCustomOptions = new JsonArray();

		// Only each option's name and chosen value are written, not its type or allowed values, so
		// those cannot be recovered when reading.
		for (Map.Entry<MentzTicketingCustomOption, String> customOption : customOptions.entrySet()) {
			final JsonObject jCustomOption = new JsonObject();

			jCustomOption.addProperty("key", customOption.getKey().getName());
			jCustomOption.addProperty("value", customOption.getValue());

			jCustomOptions.add(jCustomOption);
		}
		
		jObject.add("custom_options", jCustomOptions);
		jObject.addProperty("barcode", barcode);
		jObject.addProperty("description", getDescription());
		jObject.addProperty("userName", userName);
		jObject.addProperty("gender", gender);
		jObject.addProperty("birthdate", birthdate);

		return jObject.toString();
	}

	public static MentzTicketingPurchasedTicket fromJson(JsonObject jObject) {
		String ticketName = null;
		// -1.0 marks a missing price; the field has no null check because toJson always writes a
		// number.
		float price = -1.0f;
		String description = null;
		String userName = null;
		String gender = null;
		String birthdate = null;
		final HashMap<MentzTicketingCustomOption, String> customOptions = new HashMap<MentzTicketingCustomOption, String>();

		if (jObject.has("ticketName") && !jObject.get("ticketName").isJsonNull()) {
			ticketName = jObject.get("ticketName").getAsString();
		}
		if (jObject.has("price")){
			price = jObject.get("price").getAsFloat();
		}
		if (jObject.has("description") && !jObject.get("description").isJsonNull()) {
			description = jObject.get("description").getAsString();
		}
		if (jObject.has("userName") && !jObject.get("userName").isJsonNull()) {
			userName = jObject.get("userName").getAsString();
		}
		if (jObject.has("gender") && !jObject.get("gender").isJsonNull()) {
			gender = jObject.get("gender").getAsString();
		}
		if (jObject.has("birthdate") && !jObject.get("birthdate").isJsonNull()) {
			birthdate = jObject.get("birthdate").getAsString();
		}
		
		// A missing or non-array custom_options leaves the option map empty.
		if (jObject.has("custom_options") && jObject.get("custom_options").isJsonArray()) {
			/*
			 * get a JsonArray from the JSON object for the specified property
			 */
			final JsonArray jArray = jObject.get("custom_options").getAsJsonArray();
			/*
			 * and iterates array
			 */
			for (final JsonElement jArrayElement : jArray) {
				final JsonObject jCustomOption = jArrayElement.getAsJsonObject();
				// Each rebuilt option gets the type code "default", which maps to FREETEXT, and an
				// empty values list; both "key" and "value" must be present strings or the getAs
				// calls throw.
				final MentzTicketingCustomOption customOption = new MentzTicketingCustomOption
					(jCustomOption.get("key").getAsString(), "default", new ArrayList<String>(1));
				
				// Two entries with the same key collapse into one, and the later value replaces
				// the earlier.
				customOptions.put(customOption, jCustomOption.get("value").getAsString());
			}
		}
		
		// transactionTime, ticketID, sku and barcode are required: an absent one makes get return
		// null and the call throws NullPointerException, and a JSON null makes the getAs call
		// throw instead.
		return new MentzTicketingPurchasedTicket(jObject.get("transactionTime").getAsLong(), jObject.get("ticketID").getAsString(), ticketName,
			jObject.get("sku").getAsString(), price, customOptions, jObject.get("barcode").getAsString(), description, userName, gender, birthdate);
	}

	@Override
	public String toString() {
		// Subclasses that override toJson change this output too.
		return toJson();
	}
	
}
