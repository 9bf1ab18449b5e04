/*
 * Cart line for one child product with a quantity and free-form custom option values, serialised
 * into the JSON object used for an order. Callers fill options with addCustomOption, check
 * isReadyToPurchase, then call toJSON; price, SKU and name are read from the child product at call
 * time. The credit cart item subclass reuses the quantity and options but supplies its own
 * product.
 */
package com.ixvatro.efa.mentzticketing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MentzTicketingShoppingCartItem implements Serializable {
    /**
     * Defaults to 1; setQuantity stores any int without a check.
     */
    protected int quantity=1;
    protected final HashMap<String, String> customOptions = new HashMap<>();
    private final MentzTicketingChildProduct childProduct;
    /**
     * Leaves childProduct null for subclasses; toJSON, toString, getPrice, getSku and getName all
     * dereference it, so such subclasses need their own versions of whichever of these they call.
     */
    protected MentzTicketingShoppingCartItem(){
        this.childProduct = null;
    }
    public MentzTicketingShoppingCartItem(MentzTicketingChildProduct childProduct){
        this.childProduct = childProduct;
    }

    public void addCustomOption(final String key, final String value){
        this.customOptions.put(key,value);
    }

    public JsonObject toJSON(){
        JsonObject root = new JsonObject();
        root.addProperty("sku",this.childProduct.getSku());
        root.addProperty("brutto_price", this.childProduct.getPrice());
        root.addProperty("qty", this.quantity);
        // numCredits is sent only when positive, so products without credits produce no such
        // field.
        if(this.childProduct.getNumCredits()>0){
            root.addProperty("numCredits",this.childProduct.getNumCredits());
        }

        // Custom options become an array of key/value objects in HashMap order, omitted when there
        // are none.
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

    public MentzTicketingChildProduct getChildProduct(){
        return this.childProduct;
    }
    public float getPrice(){
        return this.childProduct.getPrice();
    }

    public int getQuantity(){
        return this.quantity;
    }

    public void setQuantity(int quantity){
        this.quantity = quantity;
    }

    public String getSku(){
        return this.childProduct.getSku();
    }

    /**
     * Returns the live map, so changes made through it alter what toJSON sends.
     */
    public HashMap<String,String> getCustomOptions(){
        return this.customOptions;
    }

    public void removeCustomOption(String customOptionName){
        this.customOptions.remove(customOptionName);
    }

    /**
     * An item with no custom options counts as ready; otherwise one null or empty value makes it
     * not ready, so {a=x, b=""} gives false.
     */
    public boolean isReadyToPurchase(){
        boolean ready= true;
        for(Map.Entry<String, String> entry: this.customOptions.entrySet()){
            if(entry.getValue()==null||entry.getValue().length()==0){
                ready = false;
                break;
            }
        }
        return ready;
    }

    public String toString(){
        final StringBuilder sb = new StringBuilder("MentzTicketingShoppingCartItem(");
        sb.append("sku=");sb.append(this.childProduct.getSku());sb.append(";");
        sb.append("price=");sb.append(this.childProduct.getPrice());sb.append(";");
        sb.append("numCredits=");sb.append(this.childProduct.getNumCredits());sb.append(";");
        sb.append("customoptions=[");
        for(final String key: this.customOptions.keySet()){
            sb.append("{");
            sb.append(key);sb.append(",");
            sb.append(this.customOptions.get(key));
            sb.append("}");
        }
        sb.append("]");
        sb.append(")");

        return sb.toString();
    }

    public String getName() {
        return this.childProduct.getName();
    }
}
