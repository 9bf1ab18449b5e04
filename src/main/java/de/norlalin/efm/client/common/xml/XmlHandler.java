/*
 * Calls arrive in document order. flushText comes before every tag, with 0 even when no text
 * preceded it. startElement receives null attributes when a tag has none.
 */
package de.norlalin.efm.client.common.xml;

import java.util.Hashtable;

/**
 * Receives the events of {@link XmlParser}; {@link XmlBuilder} builds an {@link XmlElement2} tree
 * from them.
 */
public interface XmlHandler
{
    void startDocument();

    void endDocument();

    void startElement(String name, Hashtable attributes);

    void endElement(String name);

    void characters(char ch);

    /** Ends a text run; the last trimSize characters of it are trailing white space. */
    void flushText(int trimSize);
}
