/*
 * Reads the origin and destination once at construction; both getters return parsed elements and
 * never null.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.efm.client.common.xml.XmlElement2;
import de.norlalin.htd.android.lib.util.XmlUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A route or query element read once: its origin (the first child "ortHstVon", "ortPoiVon" or
 * "ortAdresseVon") and destination (the same with "Nach"); an absent one is an empty element.
 */
public class ParsedDocument {

    private final XmlElement2 origin;
    private final XmlElement2 destination;

    public ParsedDocument(Node root) {
        origin = find(root, "Von");
        destination = find(root, "Nach");
    }

    /**
     * Takes the first child whose name starts with ort and ends with the suffix, e.g. ortPoiVon
     * for Von; a child that fails to parse is skipped and the search goes on. A null root or no
     * match yields a new element named ortVon or ortNach.
     */
    private static XmlElement2 find(Node root, String suffix) {
        NodeList children = root == null ? null : root.getChildNodes();
        for (int i = 0; children != null && i < children.getLength(); i++) {
            String name = children.item(i).getNodeName();
            if (name.startsWith("ort") && name.endsWith(suffix)) {
                XmlElement2 element = XmlElement2.parse(XmlUtil.format(children.item(i)));
                if (element != null)
                    return element;
            }
        }
        return new XmlElement2("ort" + suffix);
    }

    public XmlElement2 getOrigin() {
        return origin;
    }

    public XmlElement2 getDestination() {
        return destination;
    }
}
