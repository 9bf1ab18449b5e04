/*
 * Ties one configurable option to the custom options it concerns and to a string-to-string value
 * map. Parent products keep these in a map keyed by that configurable option, and all fields are
 * fixed at construction.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MentzTicketingDescriptor {
	private final MentzTicketingConfigurableOption concernedConfigurableOption;
	private final List<MentzTicketingCustomOption> concernedCustomOptions;
	private final Map<String, String> values;
	
	public MentzTicketingDescriptor(
		MentzTicketingConfigurableOption concernedConfigurableOption,
		List<MentzTicketingCustomOption> concernedCustomOptions,
		Map<String, String> values) {
		this.concernedConfigurableOption = concernedConfigurableOption;
		// The list and the map become read-only views and must not be null, while the configurable
		// option itself may be null.
		this.concernedCustomOptions = Collections.unmodifiableList(concernedCustomOptions);
		this.values = Collections.unmodifiableMap(values);
	}

	public MentzTicketingConfigurableOption getConcernedConfigurableOption() {
		return concernedConfigurableOption;
	}

	public List<MentzTicketingCustomOption> getConcernedCustomOptions() {
		return concernedCustomOptions;
	}

	public Map<String, String> getValues() {
		return values;
	}

	
	

}
