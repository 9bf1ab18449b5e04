/*
 * Turns parser callbacks into an XmlElement2 tree. startElement attaches a new element under the
 * current one and descends into it, and endElement climbs back up through the parent link.
 * Character data collects in a buffer until flushText moves it into the current element as a text
 * child. getRoot returns the first element opened, and reset clears all state before the builder
 * is reused.
 */
package de.norlalin.efm.client.common.xml;

import java.util.Hashtable;

public class XmlBuilder implements XmlHandler
{

    private XmlElement2 root;
    private XmlElement2 current;
    private StringBuffer textBuffer = new StringBuffer();

    public XmlBuilder()
    {
        reset();
    }

    public void reset()
    {
        root = null;
        current = null;
        textBuffer.setLength(0);
    }

    @Override
    public void startElement(String name, Hashtable attributes)
    {
        XmlElement2 el = new XmlElement2(name, attributes, current);

        if (root == null)
        {
            root = el;
        } else
        {
            current.addChild(el);
        }

        current = el;
    }

    @Override
    public void endElement(String name)
    {
        // The closing name is not checked, so the start and end callbacks must be balanced.
        current = current.getParent();
    }

    @Override
    public void startDocument()
    {
        root = null;
    }

    @Override
    public void endDocument()
    {
    }

    @Override
    public void characters(char ch)
    {
        this.textBuffer.append(ch);
    }

    /**
     * Add text to current element buffer
     * 
     * @param trimSize
     *            Size to trim end text buffer
     */
    @Override
    public void flushText(int trimSize)
    {
        // The buffer is always cleared, but text is kept only when an element is open and more
        // than trimSize characters remain. For example, "abc  " with trimSize 2 adds "abc", while
        // "ab" with trimSize 2 adds nothing.
        if (current != null)
        {
            int tbs = this.textBuffer.length();
            if (tbs > trimSize)
            {
                if (trimSize > 0)
                {
                    this.textBuffer.setLength(tbs - trimSize);
                }

                current.addText(this.textBuffer.toString());
            }
        }

        this.textBuffer.setLength(0);

    }

    public XmlElement2 getRoot()
    {
        return root;
    }
}
