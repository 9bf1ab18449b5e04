/*
 * A SAX handler that builds an XmlElement tree. open holds the chain of elements from the root to
 * the one being read, and texts holds a character buffer for each of them; both are pushed in
 * startElement and popped in endElement.
 */
package com.ixvatro.common.xml.serializer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Builds an XmlElement tree from SAX events: one element per element (local names), with its
 * attributes and its text as content; getRootElement is the document's root.
 */
public class XmlElementParser extends DefaultHandler {
	private final ArrayList<XmlElement> open = new ArrayList<XmlElement>();
	private final ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();
	private XmlElement root;

	public XmlElement getRootElement() {
		return root;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		XmlElement element = new XmlElement(localName, XmlElement.DEFAULT_ENCODING);
		for (int i = 0; i < attributes.getLength(); i++)
			element.setAttribute(attributes.getLocalName(i), attributes.getValue(i));
		// The first element started while nothing is open becomes the root; every later one is
		// added to the innermost open element.
		if (open.isEmpty())
			root = element;
		else
			open.get(open.size() - 1).addChild(element);
		open.add(element);
		texts.add(new StringBuilder());
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text across several calls, so the chunks are appended to the innermost
		// element's buffer.
		if (!texts.isEmpty())
			texts.get(texts.size() - 1).append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		XmlElement element = open.remove(open.size() - 1);
		String text = texts.remove(texts.size() - 1).toString();
		// Whitespace-only text sets no content, so indentation between children is ignored; other
		// text is kept untrimmed.
		if (text.trim().length() > 0)
			element.setContent(text);
	}
}
