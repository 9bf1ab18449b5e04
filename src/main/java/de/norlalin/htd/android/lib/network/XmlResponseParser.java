/*
 * Parses a server reply into its DOM root element and accepts either raw XML or Base64-encoded
 * XML. Parser-configuration, I/O and syntax failures are logged and produce null instead of an
 * exception.
 */
package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.sys4.lib.Base64Codec;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlResponseParser {

	/**
	 * Parse the Response Xml as {@link Element}.
	 * 
	 * @param response
	 *            with xml or Base64 encoded xml as string.
	 * @return {@link Element} instance.
	 */
	public static Element parseXml(String response) {

		Element root = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {

			DocumentBuilder db = dbf.newDocumentBuilder();
			// external entities are never loaded
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every public or system id resolves to empty input, so a DOCTYPE or entity
					// reference adds no content and causes no file or network read.
					return new InputSource(new StringReader(""));
				}
			});

			// xmlResponse kann ungez. und b64-enc. empfangen werden!
			if (response.charAt(0) != '<') {
				// Anything that does not start with '<', including text with leading whitespace,
				// is decoded as Base64, and the decoded bytes become a String in the platform
				// default charset. An empty response throws from charAt, and that exception is not
				// caught here.
				byte[] decoded = Base64Codec.decode(response);
				response = new String(decoded);
			}

			try {
				InputSource is = new InputSource(new StringReader(response));
				Document dom = db.parse(is);

				root = dom.getDocumentElement();
			} catch (IOException ex) {
				AppLog.error("HttpsResultHandler", "IOException");
			} catch (SAXException ex) {
				AppLog.error("HttpsResultHandler", "SAXException");
			}

		} catch (ParserConfigurationException ex) {
			AppLog.error("HttpsResultHandler", "ParserConfigurationException");
		}

		return root;
	}
}
