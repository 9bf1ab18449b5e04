/*
 * Holds one payment method as public, mutable fields that default to empty strings and a null
 * expiry date, and renders it as a <bez> XML fragment. The copy constructor gives the copy its own
 * expiry Date, so the copy and the source can be changed independently. toXml picks which children
 * follow <type> by comparing type against fixed strings.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.Date;

/**
 *  Holds data related to payment methods.
 */
public class PaymentMethod {
	
	public String type = "";
	
	// BEZ_LEV
	public String bic = "";
	public String iban = "";
	
	// BEZ_CREDITCARD
	public String holder = "";
	public String cardIssuer = "";
	public String cardNumber = "";
	public String cvc = "";
	public Date validUntil = null;
	public String accountOwner = "";
	public String sepaMandate = "";
	public String note = "";
	public String noEmail = "";

	public PaymentMethod() {
	}

	/** A copy of the other payment method. */
	public PaymentMethod(PaymentMethod other) {
		type = other.type;
		bic = other.bic;
		iban = other.iban;
		holder = other.holder;
		cardIssuer = other.cardIssuer;
		cardNumber = other.cardNumber;
		cvc = other.cvc;
		// Date is mutable, so the copy gets a new Date with the same millisecond value instead of
		// sharing the source's instance; the String fields can be shared because strings are
		// immutable.
		validUntil = other.validUntil != null ? new Date(other.validUntil.getTime()) : null;
		accountOwner = other.accountOwner;
		sepaMandate = other.sepaMandate;
		note = other.note;
		noEmail = other.noEmail;
	}
	
	
	/**
	 * Builds the &lt;bez&gt; element for this payment method.
	 */
	public String toXml(boolean forExternalStorage){
		String XML = "<bez>" +
					 "<type>"+type+"</type>";

	    // endDate starts at the current time and only takes validUntil when that is set, so a card
	    // without an expiry still gets a <gueltigBis> holding today's date.
	    Calendar endDate=Calendar.getInstance();

	    // A type that matches none of the branches, such as "BEZ_PREPAID", produces only
	    // "<bez><type>BEZ_PREPAID</type></bez>".
	    if (type.compareTo("BEZ_LEV")==0){
	
	     XML += "<bic>"+bic+"</bic>";
	     XML += "<iban>"+iban+"</iban>";
	     XML += "<inh>"+holder+"</inh>";
	    }
	    else if (type.compareTo("BEZ_CREDITCARD")==0 || type.compareTo("BEZ_CREDITCARDDIREKT")==0){

	     XML += "<kartenTyp>"+cardIssuer+"</kartenTyp>";
	     XML += "<kartenNr>"+cardNumber+"</kartenNr>";
	     XML += "<cvc>"+cvc+"</cvc>";
	     XML += "<inh>"+holder+"</inh>";
         if (validUntil!=null)
        	 endDate.setTime(validUntil);
	     XML += "<gueltigBis>"+DateUtil.formatXmlDate(endDate)+"</gueltigBis>";
	    }

	    XML +="</bez>";

		return XML;
	}
	
}
