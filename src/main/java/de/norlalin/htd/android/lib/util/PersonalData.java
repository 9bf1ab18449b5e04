/*
 * Bundles a person's details, a PaymentMethod and control-media fields, and converts them to and
 * from a flat sequence of XML elements. toXml writes salutation, name, first name, birth date, a
 * <bez> payment block, an <adress> block, email and <controlMedia>. fromXml reads the same element
 * names back, handing <bez> to parsePaymentMethod and <adress> to parseAddress. Most accessors
 * delegate to the three held objects, so they read and change those objects directly. copy builds
 * a deep copy that clone also returns, and equals and hashCode compare the same chosen set of
 * fields.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains information about user data - person.
 */
public class PersonalData {
	

	/**
	 * Each holder starts as a fresh instance, so the delegating getters and setters work on a new
	 * PersonalData without any setup.
	 */
	private Address address = new Address();
	private PersonalInfo personalInfo = new PersonalInfo();
	private PaymentMethod paymentMethod = new PaymentMethod();
	
	/**
	 * Type of the control media.
	 */
	private String controlMediaType;		// cmType
	/**
	 * Date of the control media.
	 */
	private Date controlMediaDate;			// cmDate
	/**
	 * Number of the control media
	 */
	private String controlMediaNumber;
	
	
	@Override
	public Object clone() {
		return this.copy();	
	}
	
	
	/**
	 * Control-media strings start empty and the date starts null; with a null date, toXml leaves
	 * out <cmDate>.
	 */
	public PersonalData(){
		controlMediaType = "";
		controlMediaDate = null;
		controlMediaNumber = "";
	}

	/**
	 * this() sets the defaults first, so any field the XML lacks keeps its empty default, because
	 * fromXml only assigns the elements it finds.
	 */
	PersonalData(Node data){
		this();
		fromXml(data);
	}

	/**
	 * The output has no enclosing root element; fromXml accepts a node whose children are these
	 * elements, or one holding a <userData> child with them.
	 */
	public String toXml(boolean bdwTicket) {
	String paymentData = "";

	// A switch on a String needs paymentMethod.type to be non-null. The default type "" falls to
	// the default branch, which logs an error and leaves paymentData empty inside <bez>.
	switch (paymentMethod.type) {
	case "BEZ_LEV":
	 paymentData += XmlUtil.element("IBAN", paymentMethod.iban);
	 paymentData += XmlUtil.element("BIC", paymentMethod.bic);
	 paymentData += XmlUtil.element("accountOwner", paymentMethod.accountOwner);
	 paymentData += XmlUtil.element("noEmail", paymentMethod.noEmail);
	 paymentData += XmlUtil.element("sepaMandat", paymentMethod.sepaMandate);
	 // The children gathered so far are wrapped in <lev>; parsePaymentMethod maps <lev> back to
	 // type BEZ_LEV, so both sides must use the same tag. The holder field is not written in this
	 // branch.
	 paymentData = XmlUtil.element("lev", paymentData);
	 break;

	case "BEZ_CREDITCARD":
	 paymentData += XmlUtil.element("ccOwner", paymentMethod.holder);
	 paymentData += XmlUtil.element("ccNumber", paymentMethod.cardNumber);
	 paymentData += XmlUtil.element("ccIssuer", paymentMethod.cardIssuer);
	 paymentData += XmlUtil.element("cvc", paymentMethod.cvc);
	 // The expiry goes out through DateUtil.formatIsoEndOfMonth and is read back in
	 // parsePaymentMethod through DateUtil.parseExpiry.
	 paymentData += XmlUtil.element("expireDate", DateUtil.formatIsoEndOfMonth(paymentMethod.validUntil));
	 paymentData = XmlUtil.element("cc", paymentData);
	 break;

	case "BEZ_PREPAID":
	 // Prepaid has no inner fields, and its <prepaid> marker sits directly inside <bez>, which is
	 // where parsePaymentMethod looks for it.
	 paymentData += XmlUtil.element("prepaid", "");
	 break;

	default:
	 AppLog.error("ChangePersData", "- getAsXML - Unexpected payment type.");
	 break;
	}
	String bezXml = XmlUtil.element("bez", paymentData);

	String addressXml = "";
	// The <city> element is filled from address.extra, and parseAddress writes <city> back into
	// extra, so these two spots must change together.
	addressXml += XmlUtil.element("city", address.extra);
	addressXml += XmlUtil.element("postalCode", address.zip);
	addressXml += XmlUtil.element("street", address.street);
	addressXml += XmlUtil.element("houseNr", address.houseNr);
	addressXml += XmlUtil.element("addInfo", address.addition);
	addressXml += XmlUtil.element("country", address.country);
	// The tag is spelled "adress", matching the case label in fromXml; fixing the spelling on one
	// side only would stop the address from being read back.
	addressXml = XmlUtil.element("adress", addressXml);

	String emailXml = XmlUtil.element("email", personalInfo.getEmail());

	String controlMediaXml = "";
	controlMediaXml += XmlUtil.element("cmNumber", controlMediaNumber);

	controlMediaXml += XmlUtil.element("cmType", controlMediaType);

	// <cmDate> is written only when a date is set. When reading, a missing <cmDate> leaves
	// controlMediaDate at its current value.
	if (controlMediaDate != null)
	 controlMediaXml += XmlUtil.element("cmDate", DateUtil.formatIsoEndOfMonth(controlMediaDate));

	controlMediaXml = XmlUtil.element("controlMedia", controlMediaXml);

	String salutationXml = XmlUtil.element("anrede", personalInfo.getSalutation());
	String nameXml = XmlUtil.element("name", personalInfo.getName());
	String firstNameXml = XmlUtil.element("vorname", personalInfo.getFirstName());

	String birthDate = "";
	// The birth date goes through a Calendar because formatIsoDate takes a Calendar. When the date
	// is null, the <birthDate> element is left out completely rather than written empty.
	if (personalInfo.getBirthDate() != null) {
	 Calendar gCal = Calendar.getInstance();
	 gCal.setTime(personalInfo.getBirthDate());
	 birthDate = DateUtil.formatIsoDate(gCal, false);
	 birthDate = XmlUtil.element("birthDate", birthDate);
	}

	return salutationXml + nameXml + firstNameXml + birthDate + bezXml + addressXml + emailXml + controlMediaXml;
}
	
	
	/**
	 * Reads the user data from the given node or its &lt;userData&gt; child.
	 */
	public void fromXml(Node rootNode){
		// The first loop switches to the children of the first <userData> child if there is one;
		// otherwise the children of rootNode itself are read.
		NodeList nodes = rootNode.getChildNodes();

		// Descend into <userData> if present.
		for (int i=0; i<nodes.getLength();i++){
			Node node=nodes.item(i);
		 if (node.getNodeName().equals("userData")){
		  nodes = node.getChildNodes();
		  break;
		 }
		}
		
		
	    // Only element nodes are examined, so whitespace text between tags is skipped. Elements
	    // that are absent leave their fields unchanged, so this call merges into the current
	    // values rather than resetting them.
	    for(int i = 0; i < nodes.getLength(); ++i) {
	      Node node = nodes.item(i);
	      if (node.getNodeType() == Node.ELEMENT_NODE) {
	    	 String nodeName=node.getNodeName();
	        switch(nodeName){
        	case "anrede":
        	 personalInfo.setSalutation(XmlUtil.getNodeValue(node));
        	 break;
        	case "name":
        	 personalInfo.setName(XmlUtil.getNodeValue(node));
        	 break;
        	case "vorname":
        	 personalInfo.setFirstName(XmlUtil.getNodeValue(node));
        	 break;
        	case "birthDate": {
        	 String strData=XmlUtil.getNodeValue(node);
        	 // An empty birthDate element keeps the previously stored birth date instead of
        	 // clearing it.
        	 if (StringUtils.isNotEmpty(strData)){
	        	 Calendar gCal=DateUtil.parseXmlDate(strData);
	        	 personalInfo.setBirthDate(gCal.getTime());
        	 }
        	 break; }
        	 
        	case "bez":
        	  parsePaymentMethod(node);
        	  break;
        	case "adress":
        	  parseAddress(node);
        	  break;

        	case "email":
        	 personalInfo.setEmail(XmlUtil.getNodeValue(node));
        	 break;
        	case "controlMedia": {
        	 NodeList nl = node.getChildNodes();
        	 // This inner loop uses its own index i1, so the outer loop over the top-level nodes
        	 // keeps its position.
        	 for (int i1 =0; i1<nl.getLength();++i1){
        		 Node n = nl.item(i1);
        	     if (n.getNodeType() == Node.ELEMENT_NODE) {
	        		 switch(n.getNodeName())
	        		 {
	        		 case "cmNumber":
	        			controlMediaNumber = XmlUtil.getNodeValue(n);
	        		 	break;
	        		 case "cmType":
	        			 controlMediaType = XmlUtil.getNodeValue(n);
	        			 break;
	     	        case "cmDate":
	     	         String cmDate = XmlUtil.getNodeValue(n);
	     	         if (StringUtils.isNotEmpty(cmDate))
	     	         {
	     	          Calendar gCal = DateUtil.parseXmlDate(cmDate);
	     	          controlMediaDate = gCal.getTime();
	     	         }
	     	         break;
	        		 default: 
	        			AppLog.error("ChangePersData","Unexpected element in <controlMedia>.");
	        		 	break;
	        		 }
        	     }  
        	 }
        	 break; }
        	default:
        	 // Unknown elements are only logged, so reading goes on and the remaining known
        	 // elements are still applied.
        	 AppLog.error("ChangePersData","Unexpected element in <userDataType>.");
        	 break;
	        }
	      }
	   }
		
	}
	
	
	
	
	/**
	 * The returned Address is the live instance, so changing it changes this PersonalData.
	 */
	public Address getAddress() {
		return address;
	}


	/**
	 * After this replacement, setStreet, setCity and the other address setters act on the new
	 * object.
	 */
	public void setAddress(Address address) {
		this.address = address;
	}


	public String getStreet() {
		return address.street;
	}


	public void setStreet(String street) {
		this.address.street = street;
	}


	public String getHouseNr() {
		return address.houseNr;
	}


	public void setHouseNr(String houseNr) {
		this.address.houseNr = houseNr;
	}


	public String getPostalCode() {
		return address.zip;
	}


	public void setPostalCode(String postalCode) {
		this.address.zip = postalCode;
	}


	/**
	 * The city is stored in the Address field named extra, the same field used by toXml and
	 * parseAddress.
	 */
	public String getCity() {
		return address.extra;
	}


	public void setCity(String city) {
		this.address.extra = city;
	}

	public String getCountry() {
		return address.country;
	}


	public void setCountry(String country) {
		this.address.country = country;
	}


	public String getEmail() {
		return this.personalInfo.getEmail();
	}


	public void setEmail(String email) {
		this.personalInfo.setEmail(email);
	}


	public String getPaymentType() {
		return paymentMethod.type;
	}


	public void setPaymentType(String paymentType) {
		this.paymentMethod.type = paymentType;
	}


	public String getHolder() {
		return paymentMethod.holder;
	}


	public void setHolder(String holder) {
		this.paymentMethod.holder = holder;
	}


	public String getCardNumber() {
		return paymentMethod.cardNumber;
	}


	public void setCardNumber(String cardNumber) {
		this.paymentMethod.cardNumber = cardNumber;
	}


	public Date getValidUntil() {
		return paymentMethod.validUntil;
	}


	public void setValidUntil(Date validUntil) {
		this.paymentMethod.validUntil = validUntil;
	}


	/**
	 * This uses the same DateUtil.parseExpiry that parsePaymentMethod applies to <expireDate>, so
	 * both paths read an expiry string the same way.
	 */
	public void setValidUntilFromString(String validUntilString) {
		this.paymentMethod.validUntil = DateUtil.parseExpiry(validUntilString);
	}

	public String getCvc() {
		return paymentMethod.cvc;
	}


	public void setCvc(String cvc) {
		this.paymentMethod.cvc = cvc;
	}

	public String getAccountOwner() {
		return paymentMethod.accountOwner;
	}


	public void setAccountOwner(String accountOwner) {
		this.paymentMethod.accountOwner = accountOwner;
	}


	public String getIban() {
		return paymentMethod.iban;
	}


	public void setIban(String iban) {
		this.paymentMethod.iban = iban;
	}


	public String getBic() {
		return paymentMethod.bic;
	}


	public void setBic(String bic) {
		this.paymentMethod.bic = bic;
	}


	public String getControlMediaType() {
		return controlMediaType;
	}


	public void setControlMediaType(String controlMediaType) {
		this.controlMediaType = controlMediaType;
	}


	public Date getControlMediaDate() {
		return controlMediaDate;
	}


	public void setControlMediaDate(Date controlMediaDate) {
		this.controlMediaDate = controlMediaDate;
	}


	public String getControlMediaNumber() {
		return controlMediaNumber;
	}


	public void setControlMediaNumber(String controlMediaNumber) {
		this.controlMediaNumber = controlMediaNumber;
	}

	public String getCardIssuer() {
		return paymentMethod.cardIssuer;
	}

	public void setCardIssuer(String cardIssuer) {
		this.paymentMethod.cardIssuer = cardIssuer;
	}


	public String getSepaMandate() {
		return paymentMethod.sepaMandate;
	}

	public void setSepaMandate(String sepaMandate) {
		this.paymentMethod.sepaMandate = sepaMandate;
	}

	/**
	 * The note can be set but has no getter here, and toXml does not write it.
	 */
	public void setNote(String note) {
		this.paymentMethod.note = note;
	} 
	
	public String getNoEmail() {
		return paymentMethod.noEmail;
	}

	public void setNoEmail(String noEmail) {
		this.paymentMethod.noEmail = noEmail;
	}
	
	/**
	 * Each recognised child of <bez> sets type, so the last one wins. For <lev>…</lev><prepaid/>,
	 * type ends as BEZ_PREPAID while the IBAN read from <lev> stays. Fields of the other payment
	 * kinds are never cleared here.
	 */
	private void parsePaymentMethod(Node parentNode){
		//Type is included only as a child - it doesn't have a dedicated attribute.
		for (int i=0; i<parentNode.getChildNodes().getLength();i++){
		  Node n=parentNode.getChildNodes().item(i);
		 if (n.getNodeType()==Node.ELEMENT_NODE){
			 String nodeName = n.getNodeName();
			 switch(nodeName){
			 case "lev":
			  paymentMethod.type = "BEZ_LEV";
			  NodeList nl = n.getChildNodes();
			  for (int i1 = 0; i1 < nl.getLength(); i1++)
			  {
			   Node n1 = nl.item(i1);
			   if (n1.getNodeType() == Node.ELEMENT_NODE)
			   {
				   String nodeName1 = n1.getNodeName();
				   switch(nodeName1){
				   case "IBAN":
					   paymentMethod.iban = XmlUtil.getNodeValue(n1);
					   break;
				   case "BIC":
					   paymentMethod.bic = XmlUtil.getNodeValue(n1);
					   break;
				   case "accountOwner":
					   paymentMethod.accountOwner = XmlUtil.getNodeValue(n1);
					   break;
				   case "noEmail":
					   paymentMethod.noEmail = XmlUtil.getNodeValue(n1);
					   break;
				   case "sepaMandat":
					   paymentMethod.sepaMandate = XmlUtil.getNodeValue(n1);
					   break;
				   default:
					   AppLog.error("ChangePersData","Unexpected element in <lev>.");
				   }
			   }
			  }
			  
			  break;
			 case "cc":
				 paymentMethod.type = "BEZ_CREDITCARD";
				 // nl was declared in the "lev" case; every case shares the switch's single block
				 // scope, so it is reused here without being declared again.
				 nl = n.getChildNodes();
				  for (int i1 = 0; i1 < nl.getLength(); i1++)
				  {
				   Node n1 = nl.item(i1);
				   if (n1.getNodeType() == Node.ELEMENT_NODE)
				   {
				    switch(n1.getNodeName())
				    {
				    case "ccOwner":
				     paymentMethod.holder = XmlUtil.getNodeValue(n1);
				     break;
				    case "ccNumber":
				     paymentMethod.cardNumber = XmlUtil.getNodeValue(n1);
				     break;
				    case "ccIssuer":
				     paymentMethod.cardIssuer = XmlUtil.getNodeValue(n1);
				     break;
				    case "cvc":
				     paymentMethod.cvc = XmlUtil.getNodeValue(n1);
				     break;
				    case "expireDate":
				     paymentMethod.validUntil = DateUtil.parseExpiry(XmlUtil.getNodeValue(n1));
				     break;
				    default:
				     AppLog.error("ChangePersData","Unexpected element in <cc>.");
				     break;
				    }
				   }
				  }
				  break;
			 case "prepaid":
			  paymentMethod.type = "BEZ_PREPAID";
			  break;
			 default:
			  AppLog.error("ChangePersData","Unexpected type of payment type (element in <bez>).");
			  break;
			 }
		 }
		 
		}
		
		// If no recognised child was found, the logged type is whatever value type already had
		// before this call.
		AppLog.debug("ChangePersData", paymentMethod.type);
	}
	
	
	/**
	 * Reads the address fields from the &lt;adress&gt; node.
	 * @param parentNode
	 */
	private void parseAddress(Node parentNode){
		// Unknown children are logged and skipped; address fields not present in the XML keep
		// their current values.
		NodeList nodes = parentNode.getChildNodes();
		
		 for(int i = 0; i < nodes.getLength(); ++i) {
	      Node node = nodes.item(i);
	      if (node.getNodeType() == Node.ELEMENT_NODE) {
	    	    switch(node.getNodeName())
	    	    {
	    	    case "city":
	    	     address.extra = XmlUtil.getNodeValue(node);
	    	     break;
	    	    case "postalCode":
	    	     address.zip = XmlUtil.getNodeValue(node);
	    	     break;
	    	    case "street":
	    	     address.street = XmlUtil.getNodeValue(node);
	    	     break;
	    	    case "houseNr":
	    	     address.houseNr = XmlUtil.getNodeValue(node);
	    	     break;
	    	    case "addInfo":
	    	     address.addition = XmlUtil.getNodeValue(node);
	    	     break;
	    	    case "country":
	    	     address.country = XmlUtil.getNodeValue(node);
	    	     break;
	    	    default:
	    	     AppLog.error("ChangePersData","Unexpected element in <adress>.");
	    	     break;
	    	    }
	      }
		 }
	}
	
	public String getName() {
		return personalInfo.getName();
	}

	public void setName(String name) {
		this.personalInfo.setName(name);
	}

	public String getFirstName() {
		return personalInfo.getFirstName();
	}

	public void setFirstName(String firstName) {
		this.personalInfo.setFirstName(firstName);;
	}

	public Date getBirthDate() {
		return personalInfo.getBirthDate();
	}

	public void setBirthDate(Date birthDate) {
		this.personalInfo.setBirthDate(birthDate);
	}
	
	public String getSalutation(){
		return personalInfo.getSalutation();
	}
	
	public void setSalutation(String salutation){
		personalInfo.setSalutation(salutation);
	}

	public PersonalInfo getPersonalInfo() {
		return personalInfo;
	}
	
	public void setPersonalInfo(PersonalInfo personalInfo) {
		this.personalInfo = personalInfo;
	}
	
	
	/**
	 * Beyond address and paymentMethod, only name, first name, birth date, email, salutation and
	 * the three control-media fields are compared. personalInfo is dereferenced without a null
	 * check, so both objects must hold one.
	 */
	@Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PersonalData that = (PersonalData) o;

        if (address != null ? !address.equals(that.address) : that.address != null) return false;
        if (paymentMethod != null ? !paymentMethod.equals(that.paymentMethod) : that.paymentMethod != null)
         return false;
        if (personalInfo.getName() != null ? !personalInfo.getName().equals(that.personalInfo.getName()) : that.personalInfo.getName() != null)
        	return false;
        if (personalInfo.getFirstName() != null ? !personalInfo.getFirstName().equals(that.personalInfo.getFirstName()) : that.personalInfo.getFirstName() != null)
        	return false;
        if (personalInfo.getBirthDate() != null ? !personalInfo.getBirthDate().equals(that.personalInfo.getBirthDate()) : that.personalInfo.getBirthDate() != null)
        	return false;
        if (personalInfo.getEmail() != null ? !personalInfo.getEmail().equals(that.personalInfo.getEmail()) : that.personalInfo.getEmail() != null)
        	return false;
        if (controlMediaDate != null ? !controlMediaDate.equals(that.controlMediaDate) : that.controlMediaDate != null)
        	return false;
        if (controlMediaType != null ? !controlMediaType.equals(that.controlMediaType) : that.controlMediaType != null)
           		return false;
        if (controlMediaNumber != null ? !controlMediaNumber.equals(that.controlMediaNumber) : that.controlMediaNumber != null)
       		return false;
        if (personalInfo.getSalutation() != null ? !personalInfo.getSalutation().equals(that.personalInfo.getSalutation()) : that.personalInfo.getSalutation() != null)
       		return false;
       

        return true;
    }

	/**
	 * The fields are combined in the same set as in equals, so objects that are equal get the same
	 * hash; each step multiplies the running result by 31 before adding the next field's hash, or
	 * 0 for null.
	 */
	@Override
	public int hashCode() {
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (paymentMethod != null ? paymentMethod.hashCode() : 0);
        result = 31 * result + (personalInfo.getName() != null ? personalInfo.getName().hashCode() : 0);
        result = 31 * result + (personalInfo.getFirstName() != null ? personalInfo.getFirstName().hashCode() : 0);
        result = 31 * result + (personalInfo.getBirthDate() != null ? personalInfo.getBirthDate().hashCode() : 0);
        result = 31 * result + (personalInfo.getEmail() != null ? personalInfo.getEmail().hashCode() : 0);
        result = 31 * result + (controlMediaDate != null ? controlMediaDate.hashCode() : 0);
        result = 31 * result + (controlMediaType != null ? controlMediaType.hashCode() : 0);
        result = 31 * result + (controlMediaNumber != null ? controlMediaNumber.hashCode() : 0);
        result = 31 * result + (personalInfo.getSalutation() != null ? personalInfo.getSalutation().hashCode() : 0);
        return result;
    }
	
	/**
	 * Address and PersonalInfo are copied through their copy constructors, and PaymentMethod's
	 * copy constructor duplicates its expiry Date, so changes to the copy leave this object alone.
	 */
	public PersonalData copy(){
		
		PersonalData payData = new PersonalData();
		
		payData.setAddress(new Address(this.getAddress()));
		
		payData.setPersonalInfo(new PersonalInfo(this.getPersonalInfo()));
		
		// paymentMethod has no setter, so the field is assigned directly, which works because this
		// is the same class.
		payData.paymentMethod = new PaymentMethod(this.paymentMethod);
		
		
		// Whenever StringUtils.isEmpty reports the value as empty, the copy gets ""; otherwise it
		// gets a String built from the same characters.
		payData.controlMediaType = (StringUtils.isEmpty(this.controlMediaType) ? 
				"" : String.copyValueOf(this.controlMediaType.toCharArray()));
		
		// The Date is mutable, so it is duplicated by its millisecond value and not shared; a null
		// date stays null.
		payData.controlMediaDate = (this.controlMediaDate != null ? 
				new Date(this.controlMediaDate.getTime()) : null);
		
		payData.controlMediaNumber = (StringUtils.isEmpty(this.controlMediaNumber) ? 
				"" : String.copyValueOf(this.controlMediaNumber.toCharArray()));
		
		return payData;
	}
	
}
