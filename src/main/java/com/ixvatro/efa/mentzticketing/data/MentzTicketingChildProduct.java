/*
 * A concrete purchasable variant of a parent product that adds configurable option values keyed by
 * string, weekday and weekend validity settings, tax text and a credit count. Identity is the SKU
 * alone, so children can be deduplicated in sets and maps. The parent link is the only mutable
 * field and is set after construction through setParentProduct, because the parent's constructor
 * takes the finished child list.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MentzTicketingChildProduct extends AbstractMentzTicketingProduct{
	/**
	 * Stays null until setParentProduct is called.
	 */
	private MentzTicketingParentProduct parentProduct;
	private final Map<String, MentzTicketingConfigurableOption> configurableOptions;
	private final String fixedValidFrom;
	private final String fixedValidFromWeekend;
	private final String taxInfo;
	private final int validityMinutes;
	private final int validityMinutesWeekend;
	private final int numCredits;

	
	public MentzTicketingChildProduct(String sku, String name,
		String shortDescription, String description, float price,
		List<MentzTicketingCustomOption> optionalCustomOptions,
		List<MentzTicketingCustomOption> requiredCustomOptions,
		Map<String, MentzTicketingConfigurableOption> configurableOptions, String fixedValidFrom,
		String fixedValidFromWeekend, String taxInfo,
		int validityMinutes, int validityMinutesWeekend, int numCredits) {
			super(sku, name, shortDescription, description, price, optionalCustomOptions, 
			requiredCustomOptions);
		// Read-only view; a null map throws NullPointerException.
		this.configurableOptions = Collections.unmodifiableMap(configurableOptions);
		this.fixedValidFrom = fixedValidFrom;
		this.fixedValidFromWeekend = fixedValidFromWeekend;
		this.taxInfo = taxInfo;
		this.validityMinutes = validityMinutes;
		this.validityMinutesWeekend = validityMinutesWeekend;
		this.numCredits = numCredits;
		
	}
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if ((o != null && o instanceof MentzTicketingChildProduct)) {
			MentzTicketingChildProduct other = (MentzTicketingChildProduct)o;
			
			// Only the SKU is compared, and a null SKU on this object throws NullPointerException.
			result = this.getSku().equals(other.getSku());
		}
		return result;
	}
	@Override
	public int hashCode() {
		final int hash = 31;
		int result = hash;
		
		// Hashes only the SKU, matching equals, as 31 * sku.hashCode() + 31; for example, SKU "A"
		// (hash 65) gives 2046.
		result = this.getSku().hashCode() * hash + result;
		
		return result;
	}

	public MentzTicketingConfigurableOption getConfigurableOption(String key) {
		return configurableOptions.get(key);
	}

	public Map<String, MentzTicketingConfigurableOption> getConfigurableOptions() {
		return configurableOptions;
	}

	public boolean hasConfigurableOption(String key) {
		// A null key returns false without reaching the map, so the backing map is never asked
		// about null.
		return key==null?false:configurableOptions.containsKey(key);
	}

	@Override
	public String toString() {
		return "MentzTicketingChildProduct(" 
			+ "name=" + getName() + "; " 
			+ "(sku=" + getSku() + "; "
			+ ")";
	}
	
	public String getFixedValidFrom() {
		return fixedValidFrom;
	}
	
	public String getFixedValidFromWeekend() {
		return fixedValidFromWeekend;
	}
	public MentzTicketingParentProduct getParentProduct() {
		return parentProduct;
	}
	public int getNumCredits() {
		return numCredits;
	}
	public String getTaxInfo() {
		return taxInfo;
	}
	public int getValidityMinutes() {
		return validityMinutes;
	}
	public int getValidityMinutesWeekend() {
		return validityMinutesWeekend;
	}
	public void setParentProduct(MentzTicketingParentProduct parentProduct) {
		this.parentProduct = parentProduct;
	}
	

	
	
}
