/*
 * Base model for a stored payment method, filled from an XML DOM node and serializable. parseNode
 * reads scalar child elements into fields and hands creditCard or bankDetails subtrees to their
 * own info classes, and which of those subtrees appear sets the priority. The display getters then
 * derive label, icon and account text from the type string and from whichever of card or bank
 * details exists, card first. Subclasses override the getters and parseNode, while equality and
 * hashing here use the identifier only.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import android.text.TextUtils;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.BankAccountInfo;
import de.norlalin.htd.android.lib.logpay.settings.CreditCardInfo;
import de.norlalin.htd.android.lib.util.ObjectUtil;
import de.norlalin.htd.android.lib.util.XmlUtil;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaymentMethod implements Serializable {
	private String identifier;
	private String stateType;
	private String stateTime;
	private String type;
	/**
	 * Boxed but set to false, and parseNode assigns only parsed primitives, so isFavorite() does
	 * not return null.
	 */
	private Boolean isFavorite = false;
	private Boolean isSettlement = false;
	private String urlToCancel;
	private String urlToInitiator;
	private String urlToDetails;
	private int priority;
	/**
	 * For serialization to succeed, the CreditCardInfo and BankAccountInfo objects held here must
	 * be serializable too.
	 */
	private CreditCardInfo creditCard;
	private BankAccountInfo bankDetails;
	private String amount;

	public PaymentMethod() {
	}

	public PaymentMethod(Node paymentMethodNode) {
		parseNode(paymentMethodNode);
	}

	public String getIdentifier() {
		return identifier;
	}

	public CreditCardInfo getCreditCard() {
		return creditCard;
	}

	public Boolean isFavorite() {
		return isFavorite;
	}

	public String getUrlToDetails() {
		return urlToDetails;
	}

	public int getPriority() {
		return priority;
	}

	public String getType() {
		return type;
	}

	public int getLabelRes() {
		// Any type other than PREPAY, POSTCC or MNO, or none, gets the lbl_bez_lev label.
		return "PREPAY".equals(type) ? R.string.lbl_bez_prepaid :
				"POSTCC".equals(type) ? R.string.lbl_bez_kk :
				"MNO".equals(type) ? R.string.lbl_mobile_billing : R.string.lbl_bez_lev;
	}

	public BankAccountInfo getBankDetails() {
		return bankDetails;
	}

	public String getAmount() {
		return amount;
	}

	public boolean hasValidAmount() {
		try {
			// Strips euro signs, then parses: "12.50€" gives 12.5 and true, "0€" gives false, and
			// "12,50" throws NumberFormatException, which is caught and gives false.
			return !TextUtils.isEmpty(amount) && Float.parseFloat(amount.replace("€", "")) > 0;
		} catch (Exception ignored) {
			return false;
		}
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getDisplayAccount() {
		// Card details win when both card and bank subtrees were parsed.
		if (creditCard != null) {
			return creditCard.getDisplayName();
		} else if (bankDetails != null) {
			return bankDetails.getMaskedIban();
		} else {
			return "";
		}
	}

	public int getIconRes() {
		// Checked in order: card logo, a card drawable for bank accounts, the prepaid drawable,
		// else 0 when none applies.
		return creditCard != null ? creditCard.getLogoResId() :
				bankDetails != null ? R.drawable.ic_creditcard :
				"PREPAY".equals(type) ? R.drawable.prepaid
				: 0;
	}

	@Override
	public String toString() {
		return "ClassPojo [id = " + identifier + ", creditCard = " + creditCard + ", stateType = " + stateType + ", isFavorite = " + isFavorite + ", urlToCancel = " + urlToCancel + ", type = " + type + ", isSettlement = " + isSettlement + ", stateTime = " + stateTime + ", urlToInitiator = " + urlToInitiator + "]";
	}

	public void parseNode(Node node) {
		NodeList childList = node.getChildNodes();

		// Descends into a wrapping paymentMethod child if one exists, else reads the given node's
		// own children.
		for (int i = 0; i < childList.getLength(); i++) {
			Node nn = childList.item(i);
			if (nn.getNodeName().equals("paymentMethod")) {
				childList = nn.getChildNodes();
				break;
			}
		}

		// Grabbing default priority
		priority = 90;

		for (int i = 0; i < childList.getLength(); i++) {
			Node cn = childList.item(i);
			if (cn.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			if (cn.getNodeName().equals("stateType")) {
				stateType = XmlUtil.getNodeValue(cn);
			} else if (cn.getNodeName().equals("stateTime")) {
				stateTime = XmlUtil.getNodeValue(cn);
			} else if (cn.getNodeName().equals("type")) {
				type = XmlUtil.getNodeValue(cn);
			} else if (cn.getNodeName().equals("id")) {
				identifier = XmlUtil.getNodeValue(cn);
			} else if (cn.getNodeName().equals("urlToInitiator")) {
				urlToInitiator = XmlUtil.getNodeValue(cn);
			} else if (cn.getNodeName().equals("urlToCancel")) {
				urlToCancel = XmlUtil.getNodeValue(cn);
			} else if (cn.getNodeName().equals("isFavorite")) {
				isFavorite = Boolean.parseBoolean(XmlUtil.getNodeValue(cn));
			} else if (cn.getNodeName().equals("isSettlement")) {
				isSettlement = Boolean.parseBoolean(XmlUtil.getNodeValue(cn));
			} else if (cn.getNodeName().equals("creditCard")) {
				creditCard = new CreditCardInfo(cn);
				priority = 60;
			} else if (cn.getNodeName().equals("bankDetails")) {
				priority = 50;
				bankDetails = new BankAccountInfo(cn);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PaymentMethod that = (PaymentMethod) o;
		// The other object's identifier must be non-null, since equals is called on it.
		return that.identifier.equals(identifier);
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hashObjects(identifier);
	}
}
