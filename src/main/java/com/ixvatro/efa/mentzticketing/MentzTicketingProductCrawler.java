/*
 * Stateless helpers that filter a list of child product variants by their configurable options:
 * one collects the distinct options found under a name, the other selects the children whose
 * option under that name has a given value.
 */
package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;

import java.util.ArrayList;
import java.util.List;

public class MentzTicketingProductCrawler {

    public List<MentzTicketingConfigurableOption> findConfigurableOptions(List<MentzTicketingChildProduct> childProducts,String configurableOptionName){
            List<MentzTicketingConfigurableOption> results= new ArrayList<>();
            for(MentzTicketingChildProduct childProduct:childProducts){

                MentzTicketingConfigurableOption option = childProduct.getConfigurableOption(configurableOptionName);
                // Duplicates are dropped through the list's equals-based contains, keeping
                // first-seen order; each child costs a linear scan of the results.
                if(!results.contains(option)){
                    results.add(option);
                }
            }
            return results;

    }

    public List<MentzTicketingChildProduct> crawlConfigurableOptions(List<MentzTicketingChildProduct> childProducts, String configurableOptionName, String configurableOptionValue){
        List<MentzTicketingChildProduct> results= new ArrayList<>();
        for(MentzTicketingChildProduct childProduct:childProducts){
            // The presence check runs before the value is read, so children without the option are
            // skipped; values are compared exactly with equals.
            if(childProduct.hasConfigurableOption(configurableOptionName)&&childProduct.getConfigurableOption(configurableOptionName).getValue().equals(configurableOptionValue)){
                results.add(childProduct);
            }
        }
        return results;
    }
}
