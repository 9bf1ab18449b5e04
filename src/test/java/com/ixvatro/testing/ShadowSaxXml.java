/*
 * The ContentHandler receives the same kind of callbacks it would in the app; only the parser
 * underneath is the JDK's.
 */
package com.ixvatro.testing;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Robolectric has no native Expat, which android.util.Xml.parse uses: this parses with the JDK's
 * namespace-aware SAX parser instead. Use with @Config(shadows = ShadowSaxXml.class).
 */
@Implements(Xml.class)
public class ShadowSaxXml {
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the reader report namespace URIs and local names to the
			// handler.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			InputSource source = new InputSource(in);
			// Xml.Encoding constants use underscores where charset names use hyphens, so UTF_8
			// becomes UTF-8 and ISO_8859_1 becomes ISO-8859-1.
			source.setEncoding(encoding.name().replace('_', '-'));
			reader.parse(source);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			// The shadowed signature declares only IOException and SAXException, so a parser
			// set-up failure is wrapped in a SAXException.
			throw new SAXException(e);
		}
	}
}
