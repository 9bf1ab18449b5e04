/*
 * A SAX handler that fills an InterchangeInfo from the interchange service's XML reply. It tracks
 * its position as a slash-separated path of element local names. startElement extends the path,
 * clears the collected text and creates a fresh FootPathInfo or Attribute when one of those
 * elements opens. endElement stores the collected text according to the path, adds the current
 * object to the info when its element closes, and then removes the last path segment. Server time
 * offset and the session, request and server IDs are recorded along the way, and abort makes every
 * callback return immediately.
 */
package com.ixvatro.efa.http.interchange;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.InterchangeInfo;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class InterchangeResponseHandler extends EfaResponseHandler {

    private InterchangeInfo.Attribute currentAttribute;
    private InterchangeInfo.FootPathInfo currentFootPathInfo;
	private String currentParameterName;
	private InterchangeInfo interchangeInfo;
    private String innerText;
    private String requestID;
	private String serverID;
	private String sessionID;
	private boolean active = true;
    /**
     * Holds the current element path, for example "/efa/pas/pa/v" inside a parameter value.
     */
    private String xPath="";


    public InterchangeResponseHandler(InterchangeInfo interchangeInfo) {
        this.interchangeInfo=interchangeInfo;
        // initialize is called on the shared info object before any callback writes into it.
        this.interchangeInfo.initialize();
    }

	public void abort() {
		active=false;
	}
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(!active)
			return;

		super.characters(ch, start, length);

        // Cleared in every startElement, so this holds the text seen since the most recently
        // opened element.
        innerText += new String(ch,start,length);
	}

	public void endDocument() throws SAXException {

		if(!active)
			return;

        super.endDocument();

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if(!active)
			return;

		super.endElement(uri, localName, qName);

        // The server time arrives as date, "T", time; the offset is local time minus server time
        // in milliseconds. A local clock 5 seconds ahead therefore stores 5000, and an unparsable
        // value stores 0.
        if (xPath.equals("/efa/now")) {
            try {
                String s = innerText.replace("T", " ");
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date server = sf.parse(s);

                long diff = System.currentTimeMillis() - server.getTime();
                GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);

            } catch (ParseException e) {
                GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
                e.printStackTrace();
            }
        } else if(xPath.equals("/efa/pas/pa/n")) {
            // A parameter's name element must close before its value element, because the value
            // branch compares against the last stored name.
            currentParameterName = innerText;
        } else if(xPath.equals("/efa/pas/pa/v")) {
			if(currentParameterName.equals("sessionID")) {
				sessionID = innerText;
				MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST SessionID="+innerText);
			} else if (currentParameterName.equals("requestID")) {
				requestID = innerText;
			} else if (currentParameterName.equals("serverID")) {
				serverID = innerText;
				MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST ServerID="+innerText);
			}
        } else if (xPath.endsWith("/footpathPartInfo/type")) {
            // These children write into the FootPathInfo created when the enclosing footpathInfo
            // opened.
            currentFootPathInfo.footPathPartInfoTypes.add(innerText);
        } else if (xPath.endsWith("/footpathInfo/duration")) {
            currentFootPathInfo.duration = innerText;
        } else if (xPath.endsWith("/footpathInfo/distance")) {
            currentFootPathInfo.distance = innerText;
        } else if (xPath.endsWith("footpathInfo")) {
            // The finished object is added only when its own element closes, after all of its
            // children have filled it.
            interchangeInfo.getFootPathInfos().add(currentFootPathInfo);
        } else if (xPath.endsWith("genAttrElem/name")) {
            currentAttribute.name = innerText;
        } else if (xPath.endsWith("genAttrElem/value")) {
            currentAttribute.value = innerText;
        } else if (xPath.endsWith("genAttrElem")) {
            interchangeInfo.getAttributes().add(currentAttribute);
        }

		// Removes the last segment, e.g. "/efa/pas/pa/v" becomes "/efa/pas/pa"; this depends on
		// each endElement pairing with an earlier startElement.
		StringBuilder sb = new StringBuilder(xPath);
        sb.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath=sb.toString();
	}

	
	public String getRequestID() {
		return requestID;
	}
	
	public String getServerID() {
		return serverID;
	}
	
	public String getSessionID() {
		return sessionID;
	}
	
	public boolean isActive() {
		return active;
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}
	
	
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
	public void startDocument() throws SAXException {
		if(!active)
			return;
		
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException {

		if(!active)
			return;

		super.startElement(uri, localName, qName, attributes);
        innerText="";
        // Local names are used, so namespace prefixes never appear in the path.
        xPath+="/"+localName;
        if (xPath.endsWith("/footpathInfo")) {
            // A new object for each element keeps repeated footpathInfo or genAttrElem entries as
            // separate list items.
            currentFootPathInfo = interchangeInfo.new FootPathInfo();
        } else if (xPath.endsWith("/genAttrElem")) {
            currentAttribute = interchangeInfo.new Attribute();
        }

	}

}
