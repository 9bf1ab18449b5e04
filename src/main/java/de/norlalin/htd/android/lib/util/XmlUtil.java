/*
 * Stateless DOM helpers shared by the reply classes: parse turns reply text into its root element,
 * getNodeText and getNodeValue read an element's text, and element and format produce XML text
 * again. Errors are logged and give null or "" instead of exceptions.
 */
package de.norlalin.htd.android.lib.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOM helpers: building an element as text, parsing a string to its root element, reading the
 * text of an element and writing a node back as XML text.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /** &lt;tag&gt;text&lt;/tag&gt;; the text is written as given, null as empty. */
    public static String element(String tag, String text) {
        // The text is not escaped; pass it through StringUtils.escapeXml first when it may hold <,
        // & or quotes. E.g. element("a", "x") gives <a>x</a>.
        return "<" + tag + ">" + (text == null ? "" : text) + "</" + tag + ">";
    }

    /** Parses the XML text and returns its root element, or null when it does not parse. */
    public static Node parse(String xml) {
        if (xml == null)
            return null;
        try {
            // Each call makes a new factory and builder, so calls share no parser.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            AppLog.error("XmlUtil", "parse: " + e.getMessage());
            return null;
        }
    }

    /** The text content of the node; "" for null or an empty element. */
    public static String getNodeText(Node node) {
        if (node == null)
            return "";
        // getTextContent joins the text of all descendants, e.g. <a>x<b>y</b></a> gives "xy",
        // where getNodeValue gives only "x".
        String text = node.getTextContent();
        return text == null ? "" : text;
    }

    /** The value of the node's first child (its text); null when it has none. */
    public static String getNodeValue(Node node) {
        if (node == null || node.getFirstChild() == null)
            return null;
        // When the first child is an element rather than text, its node value is null.
        return node.getFirstChild().getNodeValue();
    }

    /** The node written as XML text, without declaration; "" when it can't be written. */
    public static String format(Node node) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Without this property the output would begin with an <?xml ...?> line.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            AppLog.error("XmlUtil", "format: " + e.getMessage());
            return "";
        }
    }
}
