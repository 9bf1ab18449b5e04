/*
 * One named input a product accepts, with its allowed values and an input kind decoded from a
 * string type code. Equality and hashing use only the name, so in a map keyed by options, two
 * options with the same name form one entry.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class MentzTicketingCustomOption implements Serializable{
	private final String name;
	private final List<String> values;
	private final MentzTicketingCustomOptionType type;
	
	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof MentzTicketingCustomOption?
						this.name.equals(((MentzTicketingCustomOption)o).name):
							false;
	}
	
	@Override
	public int hashCode() {
		// Returns the name's hash plus 481; a null name throws here and in equals.
		return name.hashCode() + 37*13;
	}
	
	public MentzTicketingCustomOption(String name, String type, List<String> values) {
		this.name = name;
		this.values = Collections.unmodifiableList(values);
		
		// A null type throws NullPointerException in the switch, and any code other than the three
		// listed, such as "default", becomes FREETEXT.
		switch (type) {
			case "field":
				this.type = MentzTicketingCustomOptionType.FREETEXT;
				break;
			case "date_time":
				this.type = MentzTicketingCustomOptionType.DATETIME;
				break;
			case "drop_down":
				this.type = MentzTicketingCustomOptionType.SINGLE_SELECT;
				break;
			default:
				this.type = MentzTicketingCustomOptionType.FREETEXT;
				break;
		}
	}

	public List<String> getValues() {
		return values;
	}

	public MentzTicketingCustomOptionType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	


}
