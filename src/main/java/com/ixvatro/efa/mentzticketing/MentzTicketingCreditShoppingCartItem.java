/*
 * Shopping cart entry for buying credit, built from a parent product instead of a child product,
 * so it uses the protected base constructor that leaves the child product null. It overrides
 * toJSON and toString to read the parent product and its credit info, while quantity and custom
 * options still come from the base class.
 */
package com.ixvatro.efa.mentzticketing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;

public class MentzTicketingCreditShoppingCartItem extends MentzTicketingShoppingCartItem {
    private final MentzTicketingParentProduct creditProduct;
    public MentzTicketingCreditShoppingCartItem(MentzTicketingParentProduct creditProduct){
        this.creditProduct = creditProduct;
    }

    public String toString(){
        final StringBuilder sb = new StringBuilder("MentzTicketingCreditShoppingCartItem(");
        sb.append("sku=");sb.append(this.creditProduct.getSku());sb.append(";");
        sb.append("price=");sb.append(this.creditProduct.getPrice());sb.append(";");
        sb.append("numCreditsToAdd=");sb.append(this.creditProduct.getCreditProductInfo().getNumberOfCreditsToAdd());
        sb.append("chargeSKU=");sb.append(this.creditProduct.getCreditProductInfo().getChargeSKU());
        if(this.customOptions.size()>0){
            sb.append(";");
            sb.append("customoptions=[");
            for(final String key: this.customOptions.keySet()){
                sb.append("{");
                sb.append(key);sb.append(",");
                sb.append(this.customOptions.get(key));
                sb.append("}");
            }
            sb.append("]");
        }
        sb.append(")");
        return sb.toString();
    }

    public JsonObject toJSON(){
        JsonObject root = new JsonObject();
        // The order line sends the charge SKU from the credit info, not the product's own SKU that
        // toString shows, together with the product's price and the inherited quantity, which is 1
        // unless set.
        root.addProperty("sku", this.creditProduct.getCreditProductInfo().getChargeSKU());
        root.addProperty("brutto_price", this.creditProduct.getPrice());
        root.addProperty("qty", this.quantity);

        // Custom options become an array of key/value objects in HashMap iteration order, and the
        // array is left out entirely when there are none.
        if(customOptions.size()>0){
            JsonArray customOptionsJson = new JsonArray();
            for(String key: this.customOptions.keySet()){
                JsonObject customOption = new JsonObject();
                customOption.addProperty("key",key);
                customOption.addProperty("value",this.customOptions.get(key));
                customOptionsJson.add(customOption);
            }
            root.add("custom_options",customOptionsJson);
        }
        return root;
    }
}
