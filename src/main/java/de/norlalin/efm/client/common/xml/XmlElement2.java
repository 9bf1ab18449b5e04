/*
 * Mutable XML element node that holds a tag name, an optional attribute table, a parent link and
 * an ordered list of children mixing XmlElement2 nodes and String text. The static parse method
 * feeds XmlParser into one shared XmlBuilder under a lock and returns the built root, or null on
 * any exception. The children and attribute collections are created on first use. serialize writes
 * the tree back out, escaping text and attribute values through StringUtils.escapeXml.
 */
package de.norlalin.efm.client.common.xml;

import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlElement2
{
    private XmlElement2 parent;
    private String tagName;

    //! enthaelt Elemente oder Strings
    private Vector children;

    private Hashtable attributes;

    /**
     * A single builder is shared by all parse calls, so they synchronize on it and run one at a
     * time.
     */
    private static XmlBuilder parser = new XmlBuilder();

    public static XmlElement2 parse(String xml)
    {
        synchronized (parser)
        {
            try
            {
                // TODO: XML Parser sollte im Zweifel Exceptions werfen !!
                XmlParser.parse(parser, xml);
                return parser.getRoot();

            } catch (Exception e)
            {
                // Resetting drops a half-built tree, so it does not leak into the next parse.
                parser.reset();
                return null;
            }
        }
    }

    public XmlElement2(String tagName)
    {
        this(tagName, null, null);
    }

    public XmlElement2(String tagName, String stringValue)
    {
        this(tagName, null, null);
        addContent(stringValue);
    }

    public XmlElement2(String tagName, Hashtable attributes, XmlElement2 parent)
    {
        this.tagName = tagName;
        this.attributes = attributes;
        this.parent = parent;
        // The list stays null until the first child is added, so childCount reports 0 and
        // serialize writes a self-closing tag.
        this.children = null;
    }

    public XmlElement2 getParent()
    {
        return parent;
    }

    public String getTagName()
    {
        return tagName;
    }

    protected void addContent(Object o)
    {
        if (children == null)
        {
            children = new Vector();
        }

        children.addElement(o);
    }

    /**
     * 
     * @param child
     *            XmlElement to be added
     */
    public void addChild(XmlElement2 child)
    {
        addContent(child);
    }

    /**
     * 
     * @param text
     *            Text to be added
     */
    public void addText(String text)
    {
        addContent(text);
    }

    /**
     * Attribut setzen.
     * 
     * @param key
     *            Key
     * @param value
     *            Value
     */
    public void setAttribute(String key, String value)
    {
        if (attributes == null)
        {
            attributes = new Hashtable();
        }
        attributes.put(key, value);
    }

    @Override
    public String toString()
    {
        return serialize(true);
    }

    public int childCount()
    {
        return children == null ? 0 : children.size();
    }

    /**
     * 
     * @param idx
     *            Index
     * @return Content des Elements / Attributs
     */
    protected Object getContent(int idx)
    {
        // An index at or past the end gives null. A negative index reaches elementAt, which throws
        // ArrayIndexOutOfBoundsException.
        return childCount() <= idx ? null : children.elementAt(idx);
    }

    /**
     * 
     * @param idx
     *            Index
     * @return Content des Elements / Attributs als String
     */
    public String getText(int idx)
    {
        Object o = getContent(idx);
        // Element children also give null. For example, for <a>x<b/></a>, getText(0) is "x" and
        // getText(1) is null.
        return o instanceof String ? (String) o : null;
    }

    /**
     * 
     * @param tagName
     *            Name
     * @return Erstes Kind Element mit dem Namen tagName
     */
    public XmlElement2 getChildByName(String tagName)
    {
        // Returns the first element child whose tag equals tagName exactly; text children are
        // skipped.
        for (int i = 0; i < childCount(); i++)
        {
            if (children.elementAt(i) instanceof XmlElement2
                    && ((XmlElement2) children.elementAt(i)).getTagName()
                            .compareTo(tagName) == 0)
            {
                return ((XmlElement2) children.elementAt(i));
            }
        }

        return null;
    }

    /**
     * Serialisiert dieses XmlElement2
     * 
     * @param serializeAttr
     *            true falls Attribute mitserialisiert werden sollen
     * @return this Element serialisiert in einem String
     */
    public String serialize(boolean serializeAttr)
    {
        StringBuffer sb = new StringBuffer();
        if (serializeAttr == true)
        {
            sb.append('<').append(tagName);
            if (attributes != null)
            {
                // Attribute order follows the Hashtable's enumeration, not insertion order.
                for (Enumeration e = attributes.keys(); e.hasMoreElements();)
                {
                    String key = (String) e.nextElement();
                    sb.append(' ').append(key).append("=\"")
                            .append(StringUtils.escapeXml((String) attributes.get(key))).append('"');
                }
            }
        }

        if (children != null)
        {
            // With serializeAttr false, only the inner content is written, without this element's
            // own tags. For <a k="v">x<b/></a> that gives "x<b/>". Nested elements always go
            // through toString, so they keep their attributes.
            if (serializeAttr == true)
            {
                sb.append('>');
            }

            int sz = children.size();

            for (int i = 0; i < sz; i++)
            {
                Object child = children.elementAt(i);

                // A null child, such as one added by addText(null), is skipped.
                if (child != null)
                {
                    if (child instanceof String)
                    {
                        sb.append(StringUtils.escapeXml((String) child));
                    } else
                    {
                        sb.append(child.toString());
                    }
                }
            }

            if (serializeAttr == true)
            {
                sb.append("</").append(tagName).append('>');
            }
        } else
        {
            // No children means a self-closing form such as <a k="v"/>, or nothing at all when
            // serializeAttr is false.
            if (serializeAttr == true)
            {
                sb.append("/>");
            }
        }
        return sb.toString();
    }
}
