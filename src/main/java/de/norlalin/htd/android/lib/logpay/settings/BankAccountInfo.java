/*
 * Holds a bank account's details read from an XML DOM node, exposing holder, bank, IBAN and a
 * short masked label for display. The constructor calls parse, which looks for a "bankDetails"
 * child and, if there is none, reads the elements directly under the given node. Fields whose
 * element is absent stay null.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.util.XmlUtil;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Pojo for BankAccountInfo.
 */
public class BankAccountInfo implements Serializable {

	private String holder;
	
	private String bank;
	
	private String sepa;
	
	private String bic;
	
	private String prenotification;
	
	private String iban;
	
	public BankAccountInfo(Node parentNode) {
		parse(parentNode);
	}

	public String getHolder() {
		return holder;
	}

	public String getBank() {
		return bank;
	}

	public String getIban() {
		return iban;
	}
	
	@Override
	public String toString()
	{
		return "ClassPojo [holder = "+holder+", bank = "+bank+", sepa = "+sepa+", bic = "+bic+", prenotification = "+prenotification+", iban = "+iban+"]";
	}
	
	/**
	 * Expects bank and an IBAN of at least four characters; for example an IBAN ending in "5678"
	 * yields bank + " *5678".
	 */
	public String getMaskedIban() {
		return bank + " *" +  iban.substring(iban.length() - 4);
	}

	public void parse(Node parentNode) {
		
		
		// If no "bankDetails" child is found, the list is left as the parent's own children, so
		// the element scan below runs on those instead.
		NodeList bankAccount = parentNode.getChildNodes();
		
		for (int i = 0; i < bankAccount.getLength(); i++) {
			Node bankNode = bankAccount.item(i);
			
			if (bankNode.getNodeName().equals("bankDetails")) {
				bankAccount = bankNode.getChildNodes();
				break;
			}
		}
		
		for (int i = 0; i < bankAccount.getLength(); i++) {

			Node node = bankAccount.item(i);
			// Text and comment nodes between elements are skipped; for a repeated element name,
			// the last one wins.
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (node.getNodeName().equals("sepa"))
				sepa = XmlUtil.getNodeText(node);

			else if (node.getNodeName().equals("holder"))
				holder = XmlUtil.getNodeText(node);

			else if (node.getNodeName().equals("iban"))
				iban = XmlUtil.getNodeText(node);

			else if (node.getNodeName().equals("bic"))
				bic = XmlUtil.getNodeText(node);

			else if (node.getNodeName().equals("bank"))
				bank = XmlUtil.getNodeText(node);
		}
	}
}
