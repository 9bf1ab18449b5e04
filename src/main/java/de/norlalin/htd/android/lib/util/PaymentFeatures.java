/*
 * Holds three payment flags that default to false and are filled from child elements of a DOM
 * node. readFlags can run again and overwrites only the flags whose elements are present, so flags
 * without an element keep their earlier values.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;

/**
 * Payment feature flags read from an XML node.
 */
public class PaymentFeatures {

    private boolean logpayEnabled = false;
    private boolean subscriptionsEnabled = false;
    private boolean paypalEnabled = false;

    public PaymentFeatures() {
    }

    public PaymentFeatures(Node node) {
        readFlags(node);
    }

    public void readFlags(Node node) {
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node childNode = node.getChildNodes().item(i);
            // Element names must match exactly. Any text other than "true" in any letter case sets
            // the flag to false.
            if (childNode.getNodeName().equals("isLogpayEnabled"))
                this.logpayEnabled = Boolean.parseBoolean(childNode.getTextContent());
            else if (childNode.getNodeName().equals("subscriptionsEnabled"))
                this.subscriptionsEnabled = Boolean.parseBoolean(childNode.getTextContent());
            else if (childNode.getNodeName().equals("isPaypalEnabled"))
                this.paypalEnabled = Boolean.parseBoolean(childNode.getTextContent());
        }
    }

    public boolean isLogpayEnabled() {
        return logpayEnabled;
    }

    public boolean areSubscriptionsEnabled() {
        return subscriptionsEnabled;
    }

    public boolean isPaypalEnabled() {
        return paypalEnabled;
    }
}
