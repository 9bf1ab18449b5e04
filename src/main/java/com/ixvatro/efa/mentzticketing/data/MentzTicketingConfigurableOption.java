/*
 * A key, label and value triple describing one setting of a product. Equality and hashing cover
 * all three fields and handle nulls, so instances work as map keys, as in the parent product's
 * descriptor map.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;

public class MentzTicketingConfigurableOption  implements Serializable{
	private final String key;
	private final String label;
	private final String value;
	
	public MentzTicketingConfigurableOption(String key, String label,
		String value) {
		super();
		this.key = key;
		this.label = label;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o != null && o instanceof MentzTicketingConfigurableOption) {
			MentzTicketingConfigurableOption other = (MentzTicketingConfigurableOption)o;
			
			// Each field matches when both sides are the same reference, including both null, or
			// when equals holds.
			result = (this.key == other.key || (this.key != null && this.key.equals(other.key)))
				&& (this.label == other.label || (this.label != null && this.label.equals(other.label)))
				&& (this.value == other.value || (this.value != null && this.value.equals(other.value)));
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		int hash = 109;

		// Each non-null field adds 37 times its hash to 109; key "a" (hash 97) with a null label
		// and value gives 109 + 3589 = 3698. Equal objects sum the same terms, which keeps
		// hashCode consistent with equals.
		if (key != null)
			hash += key.hashCode() * 37;
		if (label != null)
			hash += label.hashCode() * 37;
		if (value != null)
			hash += value.hashCode() * 37;
		
		return hash;
	}

	
	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "MentzTicketingConfigurableOption(" 
			+ "key=" + key + "; " 
			+ "label=" + label + "; "
			+ "value=" + value
			+ ")";
	}
	


}
