/*
 * Immutable base data shared by the parent and child product classes: a SKU, display texts, a
 * price and two lists of custom options, split into optional and required. Subclasses pass all of
 * it through the one constructor and add their own fields, and nothing here can be set afterwards.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public abstract class AbstractMentzTicketingProduct implements Serializable  {
	private final String sku;
    private final String name;
    private final String shortDescription;
    private final String description;
    private final float price;
    private final List<MentzTicketingCustomOption> optionalCustomOptions;
    private final List<MentzTicketingCustomOption> requiredCustomOptions;
	
	public AbstractMentzTicketingProduct(String sku, String name, String shortDescription, String description,
		float price, List<MentzTicketingCustomOption> optionalCustomOptions,
		List<MentzTicketingCustomOption> requiredCustomOptions) {
		
		this.sku = sku;
		this.name = name;
		this.shortDescription = shortDescription;
		this.description = description;
		this.price = price;
		// Both option lists are wrapped as read-only views. A null list throws
		// NullPointerException here, and later changes to the caller's original list still show
		// through the getters.
		this.optionalCustomOptions = Collections.unmodifiableList(optionalCustomOptions);
		this.requiredCustomOptions = Collections.unmodifiableList(requiredCustomOptions);
	}

	public List<MentzTicketingCustomOption> getOptionalCustomOptions() {
		return optionalCustomOptions;
	}

	public List<MentzTicketingCustomOption> getRequiredCustomOptions() {
		return requiredCustomOptions;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public float getPrice() {
		return price;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getSku() {
		return sku;
	}
	

	
}
