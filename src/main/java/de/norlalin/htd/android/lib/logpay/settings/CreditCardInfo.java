/*
 * Holds credit card details read from an XML DOM node, giving the holder, issuer and PAN plus a
 * logo resource and a short display label. The constructor calls parse, which descends into a
 * "creditCard" child if one exists and otherwise reads the elements directly under the given node.
 * Elements that are absent leave their fields null.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.XmlUtil;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Pojo for CreditCardInfo.
 */
public class CreditCardInfo implements Serializable {

	private String holder;

	private String issuer;

	private String crn;

	private String cavv;

	private String expiry;

	private String pan;

	public CreditCardInfo(Node parentNode) {
		parse(parentNode);
	}

	public String getHolder() {
		return holder;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getPan() {
		return pan;
	}

	@Override
	public String toString() {
		return "ClassPojo [holder = " + holder + ", issuer = " + issuer
				+ ", crn = " + crn + ", cavv = " + cavv + ", expiry = " + expiry
				+ ", pan = " + pan + "]";
	}
	
	/**
	 * Matches the issuer exactly and case-sensitively against "VISA", "Mastercard" and "AmEx"; any
	 * other issuer yields 0, meaning no logo.
	 */
	public int getLogoResId() {
		return issuer.equals("VISA") ? R.drawable.visa
				: issuer.equals("Mastercard") ? R.drawable.mastercard
						: issuer.equals("AmEx") ? R.drawable.amex : 0;
	}
	
	/**
	 * Expects issuer and a PAN of at least four characters; a PAN ending in "4321" gives issuer +
	 * " *4321".
	 */
	public String getDisplayName() {
		return issuer + " *" + pan.substring(pan.length() - 4);
	}

	public void parse(Node parentNode) {

		NodeList childNodes = parentNode.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);

			// With no "creditCard" child, the parent's own children are scanned instead.
			if (node.getNodeName().equals("creditCard")) {
				childNodes = node.getChildNodes();
				break;
			}
		}

		for (int i = 0; i < childNodes.getLength(); i++) {

			Node node = childNodes.item(i);
			// Non-element nodes such as whitespace text are skipped; for a repeated element name,
			// the last one wins.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			if (node.getNodeName().equals("issuer")) {

				issuer = XmlUtil.getNodeText(node);
			}

			else if (node.getNodeName().equals("holder")) {
				holder = XmlUtil.getNodeText(node);
			}

			else if (node.getNodeName().equals("expiry")) {
				expiry = XmlUtil.getNodeText(node);
			}

			else if (node.getNodeName().equals("pan")) {
				pan = XmlUtil.getNodeText(node);
			}

			else if (node.getNodeName().equals("crn")) {
				crn = XmlUtil.getNodeText(node);
			}
		}
	}
}
