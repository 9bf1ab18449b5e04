/*
 * Reads a connection element's children into legs, a parsed route element, ticket text, validity
 * text and two context strings, and writes them back as a verbindung element through toXml.
 * readXml can rebuild an existing instance, and the no-argument constructor leaves an empty
 * connection with no legs. The time getters all go through the first and last leg, so they need at
 * least one leg.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.efm.client.common.xml.XmlElement2;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.XmlUtil;

import java.util.Calendar;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A connection ("verbindung") of a route search: its legs ("teilstrecke"), the route for the
 * ticket choice ("routeInfo"), the ticket data ("fahrkarte"), the validity text ("gueltigkeit")
 * and the search contexts for earlier and later connections ("kontextFrueher",
 * "kontextSpaeter").
 */
public class Connection2 {

    private Vector<ConnectionItem> items = new Vector<>();
    private XmlElement2 routeInfo = null;
    private String ticketData = null;
    private String validityText = "";
    private String previousContext = "";
    private String nextContext = "";

    public Connection2() {
    }

    public Connection2(Node node) {
        readXml(node);
    }

    /**
     * Children are matched by name in any order and unknown ones are skipped; for the
     * single-valued elements a later duplicate overwrites an earlier one. Only the leg list is
     * reset here, so on a second call the other fields keep their earlier values when the new node
     * lacks their element.
     */
    public void readXml(Node node) {
        items = new Vector<>();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            String name = child.getNodeName();
            if (name.equals("teilstrecke")) {
                items.add(new ConnectionItem(child));
            } else if (name.equals("routeInfo")) {
                routeInfo = XmlElement2.parse(XmlUtil.format(child));
            } else if (name.equals("fahrkarte")) {
                ticketData = XmlUtil.getNodeText(child);
            } else if (name.equals("gueltigkeit")) {
                validityText = XmlUtil.getNodeText(child);
            } else if (name.equals("kontextFrueher")) {
                previousContext = XmlUtil.getNodeText(child);
            } else if (name.equals("kontextSpaeter")) {
                nextContext = XmlUtil.getNodeText(child);
            }
        }
    }

    /**
     * Output order is legs, routeInfo, fahrkarte, then the three texts; fahrkarte is left out when
     * none was read, while the three texts are always written, empty ones included.
     */
    public String toXml(boolean retainGeo) {
        String xml = "";
        for (ConnectionItem item : items) {
            xml += item.toXml(retainGeo);
        }
        if (routeInfo != null) {
            xml += routeInfo.serialize(true);
        }
        if (ticketData != null) {
            xml += XmlUtil.element("fahrkarte", ticketData);
        }
        xml += XmlUtil.element("gueltigkeit", validityText);
        xml += XmlUtil.element("kontextFrueher", previousContext);
        xml += XmlUtil.element("kontextSpaeter", nextContext);
        return XmlUtil.element("verbindung", xml);
    }

    public Vector<ConnectionItem> getItems() {
        return items;
    }

    public XmlElement2 getRouteInfo() {
        return routeInfo;
    }

    public String getTicketData() {
        return ticketData;
    }

    public String getValidityText() {
        return validityText;
    }

    public String getPreviousContext() {
        return previousContext;
    }

    public String getNextContext() {
        return nextContext;
    }

    /** Planned departure of the first leg. */
    public Calendar getDeparture() {
        // Throws NoSuchElementException when the connection has no legs; getArrival and getTitle
        // depend on the same precondition.
        return items.firstElement().getPlannedDeparture();
    }

    /** Planned arrival of the last leg. */
    public Calendar getArrival() {
        return items.lastElement().getPlannedArrival();
    }

    /** "departure | arrival", e.g. "08:10 | 09:02". */
    public String getTitle() {
        return DateUtil.formatTime(getDeparture()) + " | " + DateUtil.formatTime(getArrival());
    }
}
