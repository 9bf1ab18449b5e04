package com.ixvatro.common.xml.serializer;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * SAX handler that builds an XmlElement tree: attributes are copied, the text of an element
 * becomes its content.
 */
public class XmlElementParser extends DefaultHandler {

	private XmlElement rootElement;
	private final Deque<XmlElement> open = new ArrayDeque<XmlElement>();
	private final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();

	public XmlElement getRootElement() {
		return rootElement;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = localName != null && localName.length() > 0 ? localName : qName;
		XmlElement element = new XmlElement(name);
		for (int i = 0; i < attributes.getLength(); i++) {
			String key = attributes.getLocalName(i);
			element.setAttribute(key != null && key.length() > 0 ? key : attributes.getQName(i), attributes.getValue(i));
		}
		if (open.isEmpty()) {
			rootElement = element;
		} else {
			open.peek().addChild(element);
		}
		open.push(element);
		texts.push(new StringBuilder());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (!texts.isEmpty()) {
			texts.peek().append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		XmlElement element = open.pop();
		String text = texts.pop().toString().trim();
		if (text.length() > 0) {
			element.setContent(text);
		}
	}
}
