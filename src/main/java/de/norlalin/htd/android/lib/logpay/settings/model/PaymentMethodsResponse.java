/*
 * Turns a payment-methods response DOM tree into three lists of payment objects plus a set of
 * scalar status fields. parseNode accepts either a node wrapping the fetchPaymentMethodsResponse
 * element or that element itself, dispatches each child element by name, and builds PaymentMethod
 * or PayPalPaymentMethod objects for the list entries. The query methods then search the combined
 * or separate lists by type string, answering whether a credit card, a prepaid method, many credit
 * cards or both PayPal agreement kinds are present.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import de.norlalin.htd.android.lib.util.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Parsed content of a fetchPaymentMethodsResponse element.
 */
public class PaymentMethodsResponse {
    private String stateType;
    private String stateTime;
    private String accountBalanceValue;
    private String accountBalanceTime;
    private String paymentMethodType;
    private String paymentMethodLabel;
    private String paymentMethodValid;
    /**
     * Both flags stay false when the element is absent or its text is not "true", compared
     * ignoring case.
     */
    private boolean containsPPMethod;
    private boolean containsDDMethod;

    /**
     * Raw lists filled only by parseNode; the getters return these same objects, so a caller's
     * changes affect later queries.
     */
    private ArrayList paymentMethods = new ArrayList();
    private ArrayList recentPaymentMethods = new ArrayList();
    private ArrayList paypalPaymentMethods = new ArrayList();

    public PaymentMethodsResponse(Node respNode) {
        parseNode(respNode);
    }

    public void parseNode(Node node) {
        //list of children
        NodeList childList = node.getChildNodes();

        //iterate through parent fetchPaymentMethodsResponse and check if nodeName met. break if so
        for (int i = 0; i < childList.getLength(); i++) {
            Node nn = childList.item(i);
            if (nn.getNodeName().equals("fetchPaymentMethodsResponse")) {
                childList = nn.getChildNodes();
                break;
            }
        }

        // Unknown element names are ignored and a repeated scalar element overwrites the earlier
        // value, while each paymentMethod element adds one entry in document order.
        for (int i = 0; i < childList.getLength(); i++) {
            Node cn = childList.item(i);
            if (cn.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (cn.getNodeName().equals("stateType")) {
                stateType = XmlUtil.getNodeValue(cn);
            } else if (cn.getNodeName().equals("stateTime")) {
                stateTime = XmlUtil.getNodeValue(cn);
            } else if (cn.getNodeName().equals("accountBalanceValue")) {
                accountBalanceValue = XmlUtil.getNodeValue(cn);
            } else if (cn.getNodeName().equals("accountBalanceTime")) {
                accountBalanceTime = XmlUtil.getNodeValue(cn);
            } else if (cn.getNodeName().equals("paymentMethodType")) {
                paymentMethodType = XmlUtil.getNodeValue(cn);
            } else if (cn.getNodeName().equals("paymentMethodLabel")) {
                paymentMethodLabel = XmlUtil.getNodeValue(cn);
            } else if (cn.getNodeName().equals("paymentMethodValid")) {
                paymentMethodValid = XmlUtil.getNodeValue(cn);
            } else if (cn.getNodeName().equals("containsDDMethod")) {
                containsDDMethod = Boolean.parseBoolean(XmlUtil.getNodeValue(cn));
            } else if (cn.getNodeName().equals("containsPPMethod")) {
                containsPPMethod = Boolean.parseBoolean(XmlUtil.getNodeValue(cn));
            } else if (cn.getNodeName().equals("paymentMethod")) {
                PaymentMethod pm = new PaymentMethod(cn);
                paymentMethods.add(pm);
            } else if (cn.getNodeName().equals("RecentPaymentMethods")) {
                // Every element child becomes a PaymentMethod. Whitespace text nodes are
                // skipped.
                for (int j = 0; j < cn.getChildNodes().getLength(); j++) {
                    Node n = cn.getChildNodes().item(j);
                    if (n.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    PaymentMethod recentPM = new PaymentMethod(n);
                    recentPaymentMethods.add(recentPM);
                }
            } else if (cn.getNodeName().equals("paypalPaymentMethods")) {
                // Text children are skipped here; only elements become PayPal methods.
                for (int j = 0; j < cn.getChildNodes().getLength(); j++) {
                    Node n = cn.getChildNodes().item(j);
                    if (n.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    PayPalPaymentMethod recentPM = new PayPalPaymentMethod(n);
                    paypalPaymentMethods.add(recentPM);
                }
            }
        }
    }

    public String getAccountBalanceValue() {
        return accountBalanceValue;
    }

    public boolean getContainsPPMethod() {
        return containsPPMethod;
    }

    /**
     * Returns the raw field as ArrayList<PaymentMethod> through an unchecked conversion; only
     * PaymentMethod objects are ever added to it.
     */
    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public ArrayList getPaypalPaymentMethods() {
        return paypalPaymentMethods;
    }

    public ArrayList getAllPaymentMethods() {
        // Order is recent, then registered, then PayPal methods, copied into a new list so
        // changing the result leaves the fields alone; a method held in two lists appears twice.
        ArrayList<PaymentMethod> allPaymentMethods = new ArrayList<>(recentPaymentMethods);
        allPaymentMethods.addAll(paymentMethods);
        allPaymentMethods.addAll(paypalPaymentMethods);

        return allPaymentMethods;
    }

    public boolean getContainsDDMethod() {
        return containsDDMethod;
    }

    @Override
    public String toString() {
        return "[accountBalanceTime = " + accountBalanceTime + ", stateType = " + stateType + ", accountBalanceValue = " + accountBalanceValue + ", containsPPMethod = " + containsPPMethod + ", paymentMethodValid = " + paymentMethodValid + ", stateTime = " + stateTime + ", paymentMethodType = " + paymentMethodType + ", paymentMethodLabel = " + paymentMethodLabel + ", containsDDMethod = " + containsDDMethod + "]";
    }

    /**
     * Each PayPal method's getType() is dereferenced, so an entry with a null type throws
     * NullPointerException.
     */
    public boolean hasPaypalMethodOfType(String type) {
        // An empty list gives false without looping.
        if (paypalPaymentMethods == null || paypalPaymentMethods.isEmpty()) {
            return false;
        }

        for (Object o : paypalPaymentMethods) {
            PayPalPaymentMethod method = (PayPalPaymentMethod) o;
            if (method.getType().equals(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when a registered, recent or PayPal method has the given type (POSTCC, PREPAY,
     * PAYPAL_USER_EXPRESS ...).
     */
    public boolean hasPaymentType(String type) {
        for (Object o : getAllPaymentMethods()) {
            // Calling equals on the argument lets entries with a null type simply not match, but a
            // null argument throws NullPointerException; PayPal entries match through their own
            // getType.
            if (type.equals(((PaymentMethod) o).getType())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCreditCard() {
        return hasPaymentType("POSTCC");
    }

    public boolean hasPrepaid() {
        return hasPaymentType("PREPAY");
    }

    public boolean hasBothPaypalAgreementTypes() {
        // Needs one PayPal entry whose billingAgreement was true and another whose value was not
        // true.
        return (hasPaypalMethodOfType("PAYPAL_BILLING_AGREEMENT") && hasPaypalMethodOfType("PAYPAL_USER_EXPRESS"));
    }


    public boolean hasManyCreditCardMethods() {
        boolean manyCreditCardsFound = false;
        // Only the registered list is counted; recent and PayPal methods are left out.
        Iterable<PaymentMethod> paymentMethods = getPaymentMethods();

        if (paymentMethods != null) {
            int ccPaymentMethodCounter = 0;

            for (PaymentMethod method : paymentMethods) {
                if ("POSTCC".equals(method.getType())) {
                    ccPaymentMethodCounter++;
                }
            }

            // Five or more POSTCC entries count as many: four gives false, five gives true.
            if (ccPaymentMethodCounter >= 5) {
                manyCreditCardsFound = true;
            }
        }

        return manyCreditCardsFound;
    }
}
