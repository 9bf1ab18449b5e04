/*
 * Parses an EFA line-stop XML reply as a SAX handler into Line objects that are appended to a
 * caller-supplied list. The open element path is kept as a slash-joined string, and matching uses
 * suffixes, so any sv element directly under an element named services starts a new Line. Child
 * elements of sv and its dv element each set one Line field from their collected text when they
 * close, and the sv element's own close appends the finished line. The mode of transport comes
 * from either the co or the ty element, depending on two config flags.
 */
package com.ixvatro.efa.http.linedetail;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LineDetailResponseHandler extends EfaResponseHandler
{
	private boolean active = true;
	private ArrayList<Line> linesArray = null;
	private Line currentLine = null;
	/**
	 * Reset to "" at each element start and extended in characters, because SAX can split one text
	 * node across several calls.
	 */
	private String innerText;
	// Gerade bearbeiteter XPath
	private String xPath = "";

	/**
	 * Konstruktor. Benötigt eine Liste, in der die gefundenen Linien gespeichert werden
	 * 
	 * @param linesArray
	 *            Liste, in der die Linien gespeichert werden sollen
	 */
	public LineDetailResponseHandler(ArrayList<Line> linesArray)
	{
		this.linesArray = linesArray;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if(this.active)
		{
			super.characters(ch, start, length);
			String s = new String(ch, start, length);
			this.innerText = this.innerText + s;
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		if(this.active)
		{
			super.endDocument();
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException
	{
		if(this.active)
		{
			super.startElement(namespaceURI, localName, name, atts);
			this.innerText = "";
			this.xPath = this.xPath + "/" + localName;
			// Suffix matching means the services element may sit at any depth in the document.
			if(this.xPath.endsWith("/services/sv"))
			{
				this.currentLine = new Line();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if(this.active)
		{
			super.endElement(uri, localName, name);

			// The line is appended on close, after all of its child elements have filled in its
			// fields.
			if(this.xPath.endsWith("/services/sv"))
			{
				this.linesArray.add(this.currentLine);
			}
			else if(this.xPath.endsWith("/services/sv/nu"))
			{
				this.currentLine.setNumber(this.innerText);
			}
			else if(this.xPath.endsWith("/services/sv/n"))
			{
				this.currentLine.setName(this.innerText);
			}
			else if(this.xPath.endsWith("/services/sv/des"))
			{
				this.currentLine.setDestination(this.innerText);
			}
			else if(this.xPath.endsWith("/services/sv/de"))
			{
				this.currentLine.setDescription(this.innerText);
			}
			// Verkehrsmittel aus "co" oder "ty", je nach Konfiguration
			else if(this.xPath.endsWith("/services/sv/co") && (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT || AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT))
			{
				this.currentLine.setMotType(Integer.parseInt(this.innerText));
			}
			else if(this.xPath.endsWith("/services/sv/ty") && !(AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT || AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT))
			{
				this.currentLine.setMotType(Integer.parseInt(this.innerText));
			}
			else if(this.xPath.endsWith("/services/sv/dv/li"))
			{
				this.currentLine.setId(this.innerText);
			}
			else if(this.xPath.endsWith("/services/sv/dv/branch"))
			{
				this.currentLine.setBranch(this.innerText);
			}
			else if(this.xPath.endsWith("/services/sv/dv/su"))
			{
				// An empty su element stores a single space, so the extension is never set to an
				// empty string.
				if(this.innerText == null || this.innerText.isEmpty())
				{
					this.currentLine.setExtension(" ");
				}
				else
				{
					this.currentLine.setExtension(this.innerText);
				}
			}
			else if(this.xPath.endsWith("/services/sv/dv/pr"))
			{
				this.currentLine.setProject(this.innerText);
			}
			else if(this.xPath.endsWith("/services/sv/dv/dct"))
			{
				this.currentLine.setDirection(this.innerText);
			}
			else if(this.xPath.endsWith("/services/sv/dv/ne"))
			{
				this.currentLine.setNet(this.innerText);
			}

			// Removes the last path segment, so "/x/services/sv/nu" becomes "/x/services/sv"
			// before the next sibling starts.
			StringBuilder sb = new StringBuilder(this.xPath);
			sb = sb.delete(this.xPath.lastIndexOf("/"), this.xPath.length());
			this.xPath = sb.toString();
		}
	}

}
