/*
 * Picks the three texts out of the reply node's direct children by tag name and keeps them for the
 * activation screen.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The texts of the subscription activation screen from fetchSubscriptionTextsProcessResponse:
 * introText, infoText and overrideUrl (the terms page to link instead of the tariff's).
 */
public class SubscriptionTexts {

    private String introText = "";
    private String infoText = "";
    private String overrideUrl = "";

    public SubscriptionTexts(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Non-element children have names such as #text and match nothing; a missing element
            // leaves its field at "", and a repeated one keeps its last occurrence.
            String name = child.getNodeName();
            if (name.equals("introText")) {
                introText = XmlUtil.getNodeText(child);
            } else if (name.equals("infoText")) {
                infoText = XmlUtil.getNodeText(child);
            } else if (name.equals("overrideUrl")) {
                overrideUrl = XmlUtil.getNodeText(child);
            }
        }
    }

    public String getIntroText() {
        return introText;
    }

    public String getInfoText() {
        return infoText;
    }

    public String getOverrideUrl() {
        return overrideUrl;
    }
}
