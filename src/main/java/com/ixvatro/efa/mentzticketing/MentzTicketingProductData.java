/*
 * Serializable holder for a configured purchase: the chosen child product variant plus the values
 * entered for its custom options. Configurable options are not stored here but read from the child
 * product.
 */
package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;

import java.io.Serializable;
import java.util.Map;

public class MentzTicketingProductData implements Serializable {
    private MentzTicketingChildProduct childProduct;
    private Map<MentzTicketingCustomOption,String> customOptions;

    public MentzTicketingChildProduct getChildProduct() {
        return childProduct;
    }

    /**
     * Delegates to the child product, so it throws NullPointerException until setChildProduct has
     * been called with a non-null product.
     */
    public Map<String, MentzTicketingConfigurableOption> getConfigurableOptions() {
        return childProduct.getConfigurableOptions();
    }

    public Map<MentzTicketingCustomOption, String> getCustomOptions() {
        return customOptions;
    }

    public void setChildProduct(MentzTicketingChildProduct childProduct) {
        this.childProduct = childProduct;
    }

    public void setCustomOptions(Map<MentzTicketingCustomOption,String> customOptions) {
        this.customOptions = customOptions;
    }
}
