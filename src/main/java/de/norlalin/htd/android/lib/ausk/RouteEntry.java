/*
 * Keeps a route element both as a whole parsed element, handed on by getRoute, and as five texts
 * read from its children for display. Text fields start empty and the image name null, so a route
 * without an image child is told apart by null.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.efm.client.common.xml.XmlElement2;
import de.norlalin.htd.android.lib.util.XmlUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One route ("route") of a price-level search: from and to place ("ortHstVon", "ortHstNach"),
 * its title ("bezeichnung"), a description ("beschreibung"), the image of its page in the route
 * carousel ("image"); the whole element is the route handed to the ticket choice.
 */
public class RouteEntry {

    private String fromName = "";
    private String toName = "";
    private String title = "";
    private String description = "";
    private String pageItem = null;
    private XmlElement2 route = null;

    public RouteEntry(Node node) {
        readXml(node);
    }

    /**
     * The whole node is parsed before the children are read, so getRoute holds every child,
     * including ones this loop skips. Fields are not reset first: a second call keeps old values
     * for children the new node lacks, and a duplicate child overwrites an earlier one.
     */
    public void readXml(Node node) {
        route = XmlElement2.parse(XmlUtil.format(node));
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            String name = child.getNodeName();
            if (name.equals("ortHstVon")) {
                fromName = XmlUtil.getNodeText(child);
            } else if (name.equals("ortHstNach")) {
                toName = XmlUtil.getNodeText(child);
            } else if (name.equals("bezeichnung")) {
                title = XmlUtil.getNodeText(child);
            } else if (name.equals("beschreibung")) {
                description = XmlUtil.getNodeText(child);
            } else if (name.equals("image")) {
                pageItem = XmlUtil.getNodeText(child);
            }
        }
    }

    public String getFromName() {
        return fromName;
    }

    public String getToName() {
        return toName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The image file of the route's carousel page; null when the route has none. */
    public String getPageItem() {
        return pageItem;
    }

    public XmlElement2 getRoute() {
        return route;
    }
}
