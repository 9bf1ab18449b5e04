/*
 * Parses a serving-lines XML response with SAX, filling the given Odv with its serving lines and
 * links and capturing session, request and server IDs. startElement appends each local name to
 * xPath and clears innerText, characters accumulates text, and endElement dispatches on the
 * finished path before trimming its last segment. Line and Link objects are created at their start
 * tags and filled by child end tags before being added. abort stops all further callbacks.
 */
package com.ixvatro.efa.http.servinglines;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ServingLinesResponseHandler extends EfaResponseHandler{

	private boolean active = true;
	private String requestID;
	private String serverID;
	private String sessionID;
	private String innerText;
	private Odv odv;
	private Line currentLine;
	/**
	 * Slash-separated local names of the currently open elements, e.g. "/efa/services/sv/m" inside
	 * an m element; empty outside the root.
	 */
	private String xPath = "";
	private String currentParameterName;
	private Link currentLink;
	private List<Link> links = new ArrayList<Link>();

	private HttpRequest request;
	
	public ServingLinesResponseHandler(Odv odv) {
		super();
		this.odv = (odv!=null)?odv:new Odv();
	}

	public ServingLinesResponseHandler(Odv odv,
			ServingLinesRequest request) {
		this(odv);
		this.request = request;
	}

	
	public void abort()
	{
		active = false;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (!active) return;
		super.characters(ch, start, length);
		innerText+=new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		if (!active) return;
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (!active) return;
		super.endElement(uri, localName, qName);
		
		if(xPath.equals("/efa/now")){
			// The server time comes as date, "T", time; replacing the T lets the pattern below
			// parse it. The stored difference is local minus server milliseconds, and 0 when
			// parsing fails.
			String nowStr=innerText.replace("T", " ");
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			Date nowDate;
			try {
				nowDate = formatter.parse(nowStr);
				long timeDiff = System.currentTimeMillis()-nowDate.getTime();
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", timeDiff);
			} catch (ParseException e) {
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
				e.printStackTrace();
			}
		} else if (xPath.equals("/efa/pas/pa/n")){
			this.currentParameterName = innerText;
		}
		else if(xPath.equals("/efa/pas/pa/v")){
			// Parameters arrive as n/v pairs: the name captured from the preceding n element
			// decides which ID this value sets, and other names are ignored.
			if(currentParameterName.equals("sessionID")){
				sessionID = innerText;
				MDVLogger.d("SERVINGLINES_REQUEST", "SERVINGLINES_REQUEST SessionID="+innerText);
			}		
			else if(currentParameterName.equals("requestID")){
				requestID = innerText;
			}	
			else if(currentParameterName.equals("serverID")){
				serverID = innerText;
				MDVLogger.d("SERVINGLINES_REQUEST", "SERVINGLINES_REQUEST ServerID="+innerText);
			}			
		}
		else if (xPath.endsWith("/efa/p/lis/lk/n"))
			currentLink.setLabel(innerText);
		else if (xPath.endsWith("/efa/p/lis/lk/ty"))
			currentLink.setType(innerText);
		else if (xPath.endsWith("/efa/p/lis/lk/hr"))
			currentLink.setUrl(innerText);
		else if (xPath.endsWith("/efa/p/lis/lk")){
			links.add(currentLink);
		}
		else if (xPath.endsWith("/efa/p/lis")){
			odv.setLinks(links);
		}	
		else if (xPath.endsWith("/sv/m/n")){
			    currentLine.setName(innerText);
		}
		else if (xPath.endsWith("/sv/m/nu")){
			currentLine.setNumber(innerText);
		}			
		else if (xPath.endsWith("/sv/m/ty") && !AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT){
			currentLine.setMotType(Integer.parseInt(innerText));
		}			
		else if (xPath.endsWith("/sv/m/co")  && AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT){
			currentLine.setMotType(Integer.parseInt(innerText));
		}			
		else if (xPath.endsWith("/sv/m/des")){
			currentLine.setDestination(innerText);
		}			
		else if (xPath.endsWith("/sv/m/dv/li")){
			// Values longer than four characters are split: "12345" gives branch "12" and id
			// "345". Shorter values leave both unset.
			if(innerText.length()>4)
			{
			currentLine.setBranch(innerText.substring(0, 2));
			currentLine.setId(innerText.substring(2, innerText.length()));
			}
		}			
		else if (xPath.endsWith("/sv/m/dv/su")){
			// An empty su element stores a single space as the extension, not an empty string.
			if (innerText!=null && !innerText.isEmpty())
				currentLine.setExtension(innerText);
			else
				currentLine.setExtension(" ");
		}			
		else if (xPath.endsWith("/sv/m/dv/pr")){
			currentLine.setProject(innerText);
		}			
		else if (xPath.endsWith("/sv/m/dv/dct")){
			currentLine.setDirection(innerText);
		}			
		else if (xPath.endsWith("/sv/m/dv/ne")){
			currentLine.setNet(innerText);
		}			
		else if (xPath.equals("/efa/services/sv")){
			// Only an sv directly under /efa/services is added, while startElement creates a Line
			// for any path ending in /services/sv.
			odv.getServingLines().add(currentLine);
		}	
		
		
		StringBuilder temp = new StringBuilder(xPath);
		// Drops the closed element's segment: "/efa/p/lis" becomes "/efa/p", restoring the
		// parent's path for the next tag.
		temp.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = temp.toString();
		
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

	@Override
	public void startDocument() throws SAXException {
		if (!active) return;
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (!active) return;
		super.startElement(uri, localName, qName, attributes);
		// Reset so innerText holds only text after this start tag; endElement reads it for this
		// element.
		innerText="";
		xPath = xPath+"/"+localName;
		
		if (xPath.endsWith("/services/sv")){
			currentLine = new Line();
		}
		else  if (xPath.equals("/efa/p/lis/lk")){
			currentLink = new Link();
		}
		
	}
}
