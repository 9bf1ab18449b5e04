/*
 * Holds one direct payment option read from JSON, with every value kept as a string. fromJson
 * needs all six keys; if any is missing, every field is dropped and an instance with empty strings
 * comes back. isWithinLimit compares an order total against the limit converted by
 * NumberUtil.parseAmountCents.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectPayment {

    private String name = "";
    private String limit = ""; 
    private String feePercent = "";   
    private String feeAbsolute = "";   
    private String message = "";
    private String data = "";   

    public static DirectPayment fromJson(JSONObject obj) {
        DirectPayment payment;
        try
        {
            payment = new DirectPayment();
            
            payment.name = obj.getString("name");
            payment.limit = obj.getString("limit");
            payment.feePercent = obj.getString("feePerc");
            payment.feeAbsolute = obj.getString("feeAbs");
            payment.message = obj.getString("msg");
            payment.data = obj.getString("data");
        }
        catch (JSONException e) {
            e.printStackTrace();
            // A fresh instance replaces the part-filled one, so no values read before the failing
            // key survive.
            payment = new DirectPayment();
        }

        return payment;
    }
    
    public String getName() {
        return this.name;
    }
    
    public boolean hasName() {
    	return StringUtils.isNotEmpty(this.name);
    }
    
    
    public boolean isWithinLimit(int totalOrderPrice){
    	
    	// Strict less-than, so a total equal to the limit counts as outside it.
    	return totalOrderPrice < NumberUtil.parseAmountCents(this.limit);
    }
    

    @Override
    public String toString()
    {
        return "DirectPayment [m_Key=" + name + ", m_Limit=" + limit + ", m_fee_perc=" + feePercent + ", m_fee_abs="
                + feeAbsolute + ", m_msg=" + message + ", m_data=" + data + "]";
    }
}
