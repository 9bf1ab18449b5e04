/*
 * A ticket subtype that carries a user's credit balance as a read-only map of string keys to
 * integer amounts. It uses the protected ticket constructor, so every inherited ticket field is
 * zero, null or an empty map.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.util.Collections;
import java.util.Map;

public class MentzTicketingCurrentBalance extends MentzTicketingPurchasedTicket {
	private final Map<String, Integer> userCredit;
	
	public MentzTicketingCurrentBalance(Map<String, Integer> userCredit) {
		super();
		// A null map throws NullPointerException here.
		this.userCredit = Collections.unmodifiableMap(userCredit);
	}
	
	@Override
	public String toJson() {
		String result = "";
		
		return result;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("MentzTicketingCurrentBalance(");
		
		for (Map.Entry<String,Integer> entry : getUserCredit().entrySet()) {
			// Each entry is printed as key,value followed by a semicolon.
			sb.append(entry.getKey() + "," + String.valueOf(entry.getValue()) + ";");
		}
		sb.append("(");
		
		return sb.toString();
	}

	public Map<String, Integer> getUserCredit() {
		return userCredit;
	}
	
	
}
