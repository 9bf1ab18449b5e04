/*
 * Builds a PayPal payment method from an XML DOM node, reading its id, email and billing-agreement
 * flag. That flag fixes both the type string and the priority, and the type in turn decides
 * whether getDisplayAccount shows the email. Label and icon are fixed resources whatever was
 * parsed.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import android.support.v4.util.ObjectsCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.XmlUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PayPalPaymentMethod extends PaymentMethod {
    private String type;
    private String identifier;
    private String paypalEmail;
    private int priority;
    private boolean billingAgreement;

    /**
     * The implicit no-argument superclass constructor parses nothing, so only the fields declared
     * in this class are filled.
     */
    public PayPalPaymentMethod(Node paypalMethodNode) {
        parseNode(paypalMethodNode);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_paypal_logo;
    }

    @Override
    public void parseNode(Node node) {
        //list of children
        NodeList childList = node.getChildNodes();

        //descend into a wrapping paymentMethod element if there is one
        for (int i = 0; i < childList.getLength(); i++) {
            Node nn = childList.item(i);
            if (nn.getNodeName().equals("paymentMethod")) {
                childList = nn.getChildNodes();
                break;
            }
        }

        // Non-element children are skipped, and a repeated element overwrites the earlier value.
        for (int i = 0; i < childList.getLength(); i++) {
            Node cn = childList.item(i);
            if (cn.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (cn.getNodeName().equals("id")) {
                identifier = XmlUtil.getNodeValue(cn);
            } else if(cn.getNodeName().equals("billingAgreement")){
                this.billingAgreement = Boolean.parseBoolean(XmlUtil.getNodeValue(cn));
                // For example "true" gives 20 and PAYPAL_BILLING_AGREEMENT, while "false" or "yes"
                // gives 10 and PAYPAL_USER_EXPRESS; with no such element type stays null and
                // priority stays 0.
                priority = billingAgreement ? 20 : 10;
                type = billingAgreement ? "PAYPAL_BILLING_AGREEMENT" : "PAYPAL_USER_EXPRESS";
            } else if(cn.getNodeName().equals("paypalEmail")){
                paypalEmail = XmlUtil.getNodeValue(cn);
            }
        }
    }

    @Override
    public int getLabelRes() {
        return R.string.lbl_paypal;
    }

    @Override
    public String getDisplayAccount() {
        // Needs a parsed billingAgreement element, since type is dereferenced here.
        return type.equals("PAYPAL_BILLING_AGREEMENT") ? this.paypalEmail : "";
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public String getPaypalEmail() {
        return paypalEmail;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PayPalPaymentMethod that = (PayPalPaymentMethod) o;
        return ObjectsCompat.equals(identifier, that.identifier) &&
                ObjectsCompat.equals(type, that.type) &&
                ObjectsCompat.equals(paypalEmail, that.paypalEmail);
    }

    @Override
    public int hashCode() {
        // super.hashCode() hashes the superclass's own identifier field, which stays unset because
        // this class keeps its id in a separate field.
        return ObjectsCompat.hash(super.hashCode(), identifier, type, paypalEmail);
    }
}
