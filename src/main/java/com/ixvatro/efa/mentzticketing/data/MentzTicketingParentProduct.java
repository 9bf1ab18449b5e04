/*
 * A top-level product that extends the shared base with a type string, a category, credit info,
 * its child products, the configurable options it offers and descriptors keyed by configurable
 * option. Children are passed in complete, so each child's link back to this parent is set
 * separately through its setParentProduct. All fields are final, and the collections are read-only
 * views.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MentzTicketingParentProduct extends AbstractMentzTicketingProduct {
    private final String type;
    private final MentzTicketingCreditProductInfo creditProductInfo;
    private final MentzTicketingProductCategory category;
    private final List<MentzTicketingChildProduct> childProducts;
    private final List<MentzTicketingConfigurableOption> configurableOptions;   
    /**
     * Lookups depend on configurable option equality over key, label and value.
     */
    private final Map<MentzTicketingConfigurableOption, MentzTicketingDescriptor> descriptors;
	
	
	public MentzTicketingParentProduct(String sku, String type, String name,
		String shortDescription, String description, float price,
		List<MentzTicketingCustomOption> optionalCustomOptions,
		List<MentzTicketingCustomOption> requiredCustomOptions,
		List<MentzTicketingConfigurableOption> configurableOptions,
		Map<MentzTicketingConfigurableOption, MentzTicketingDescriptor> descriptors,
		MentzTicketingProductCategory category,
		List<MentzTicketingChildProduct> childProducts,
		MentzTicketingCreditProductInfo creditProductInfo) {
			super(sku, name, shortDescription, description, price, optionalCustomOptions, 
				requiredCustomOptions);
		this.type = type;
		this.creditProductInfo = creditProductInfo;
		this.category = category;
		this.childProducts = Collections.unmodifiableList(childProducts);
		this.configurableOptions = Collections.unmodifiableList(configurableOptions);
		// The descriptors map is the only collection allowed to be null; a null map stays null and
		// getDescriptors then returns null, so callers must check for it.
		if (descriptors != null) {
			this.descriptors = Collections.unmodifiableMap(descriptors);
		}else {
			this.descriptors =null;
		}
		
	}


	public List<MentzTicketingConfigurableOption> getConfigurableOptions() {
		return configurableOptions;
	}


	public List<MentzTicketingChildProduct> getChildProducts() {
		return childProducts;
	}


	public MentzTicketingProductCategory getCategory() {
		return category;
	}
	
	public MentzTicketingCreditProductInfo getCreditProductInfo() {
		return creditProductInfo;
	}


	public Map<MentzTicketingConfigurableOption, MentzTicketingDescriptor> getDescriptors() {
		return descriptors;
	}


	public String getType() {
		return type;
	}
	


	
	@Override
	public String toString() {
		return "MentzTicketingParentProduct(" 
			+ "name=" + getName() + "; " 
			+ "(category=" + getCategory().getName() + "; "
			+ ")";
	}
	

	
	

}
