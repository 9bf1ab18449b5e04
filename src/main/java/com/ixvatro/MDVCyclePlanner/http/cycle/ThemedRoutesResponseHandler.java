/*
 * A SAX handler that turns record elements into ThemedRouteInfo objects and appends them to a list
 * it does not own. It tracks the open elements in xPath and gathers each element's text in
 * innerText. On closing a routeID, image, lastContentChange or lastRouteChange element, the
 * matching field of the current record is set. A record is appended to the list when its element
 * closes.
 */
package com.ixvatro.MDVCyclePlanner.http.cycle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThemedRoutesResponseHandler extends DefaultHandler {

	private ThemedRouteInfo currentRecord;
	private String innerText;

    /**
     * Slash-joined local names of the open elements, for example "/a/record/image".
     */
    String xPath ="";

	private ArrayList<ThemedRouteInfo> themedRouteInfos = null;
	
    public ThemedRoutesResponseHandler(ArrayList<ThemedRouteInfo> themedRouteInfos) {
		this.themedRouteInfos = themedRouteInfos;
	}


    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
        // SAX may deliver one text node in several chunks, so the chunks are appended rather than
        // assigned.
        innerText += new String(ch, start, length);
    }

    public void endDocument() throws SAXException
    {
        super.endDocument();
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        
        // Paths are matched by suffix, so records are found at any depth below the root.
        if (xPath.endsWith("/record/routeID")) {
        	currentRecord.id = innerText;
        }
        else if (xPath.endsWith("/record/lastContentChange")) {
        	// The pattern expects a date, a time and a zone offset. Text that fails to parse
        	// leaves the timestamp at 0.
        	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        	try {
				Date date = sdf.parse(innerText);
				currentRecord.lastContentUpdate = date.getTime();
			} catch (ParseException e) {
				currentRecord.lastContentUpdate = 0;
			}
        }
        else if (xPath.endsWith("/record/lastRouteChange")) {
        	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        	try {
				Date date = sdf.parse(innerText);
				currentRecord.lastRouteUpdate = date.getTime();
			} catch (ParseException e) {
				currentRecord.lastRouteUpdate = 0;
			}
        }
        else if (xPath.endsWith("/record/image")) {
        	currentRecord.image = innerText;
        }
        else if (xPath.endsWith("/record")) {
        	// The record joins the list only when its own element closes, after all its child
        	// fields are set.
        	themedRouteInfos.add(currentRecord);
        }
        
        // Drops the last segment, so "/a/record/image" becomes "/a/record".
        StringBuilder sb = new StringBuilder(xPath);
        sb.delete(xPath.lastIndexOf("/"), xPath.length());
        
        xPath = sb.toString();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        // The text buffer is cleared at each start tag, so a closing element sees only the text
        // that followed its last opened child.
        innerText = "";
        xPath += "/" + localName;
        
        // The path is built from localName, but a new record is started on qName "record". The two
        // match only when the element has no prefix.
        if (qName.equals("record")) {
        	currentRecord = new ThemedRouteInfo();        	
        }
    }


	/**
	 * Non-static inner class, so instances are tied to a handler. A timestamp of 0 means it was
	 * never set or failed to parse.
	 */
	public class ThemedRouteInfo  {
		public ThemedRouteInfo() {
			lastContentUpdate = 0;
			lastRouteUpdate = 0;
		}
		public String id;
		public String image;
		public long lastContentUpdate;
		public long lastRouteUpdate;
	}
	
}
