/*
 * Holds the fields of a checkout-payment answer, filled from a DOM node when the object is built.
 * It offers getters and a toString that lists four of those fields.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import de.norlalin.htd.android.lib.util.XmlUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckoutPaymentResponse {

    private String accountMd5;
    private String accountAlias;
    private String paymentId;
    private String redirectUrl;

    private boolean needToCheckout;

    public String getPaymentId() {
        return paymentId;
    }

    public String getAccountAlias() {
        return accountAlias;
    }

    public String getAccountMd5() {
        return accountMd5;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public boolean isNeedToCheckout() {
        return needToCheckout;
    }

    public CheckoutPaymentResponse(Node node) {

        parse(node);
    }


    @Override
    public String toString() {
        return "[paymentId = " + paymentId + ", accountAlias = " + accountAlias + ", accountMd5 = " + accountMd5 + ", redirectUrl = " + redirectUrl + "]";
    }

    /**
     * If the root has a direct child named checkoutPaymentResponse, the fields are read from the
     * first such child. Otherwise they are read from the root's own children.
     */
    public void parse(Node rootNode) {

        NodeList list = rootNode.getChildNodes();

        // /////////////////
        // Hier beginnt das echte Parsen des Records
        // /////////////////

        for (int i = 0; i < list.getLength(); i++) {

            Node node = list.item(i);

            if (node.getNodeName().equals("checkoutPaymentResponse")) {
                list = node.getChildNodes();
                break;
            }
        }

        for (int i = 0; i < list.getLength(); i++) {

            Node node = list.item(i);

            // Text, comment and other non-element children are skipped. Unknown element names are
            // ignored, and when a name repeats, its last value wins.
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            if (node.getNodeName().equals("accountAlias")) {
                accountAlias = XmlUtil.getNodeText(node);
            } else if (node.getNodeName().equals("accountMd5")) {
                accountMd5 = XmlUtil.getNodeText(node);
            } else if (node.getNodeName().equals("paymentId")) {
                paymentId = XmlUtil.getNodeText(node);
            } else if (node.getNodeName().equals("redirectUrl")) {
                redirectUrl = XmlUtil.getNodeText(node);
            } else if (node.getNodeName().equals("needToCheckout")) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes",
                // "1" or a missing element leave needToCheckout false. String fields that are
                // absent stay null.
                needToCheckout = Boolean.parseBoolean(XmlUtil.getNodeText(node));
            }
        }
    }
}
