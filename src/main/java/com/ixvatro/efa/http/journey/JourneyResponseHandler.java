/*
 * Walks an EFA journey XML reply as a SAX handler and tracks the open element path as a
 * slash-joined string of local names. It builds one TripMonitoringJourney for each journey
 * element, sets its Line from itdMeansOfTransport and motDivaParams, and adds stops that carry
 * generic name and value attributes. A journey is added to the caller's list only when its element
 * closes. State is held in current-journey, current-line, current-stop and attribute fields
 * between callbacks, so lines and stops depend on an enclosing journey element having started
 * first. Once abort is called, every overridden callback does nothing.
 */
package com.ixvatro.efa.http.journey;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class JourneyResponseHandler extends EfaResponseHandler
{
	/**
	 * Cleared only by abort; after that the journeys list keeps only what had been added before
	 * the abort.
	 */
	boolean active = true;
	/**
	 * Reset to "" at each element start and extended by characters, because SAX may deliver one
	 * text node in several chunks; it is read when the element ends.
	 */
	private String innerText;
	private ArrayList<TripMonitoringJourney> journeys;
	private TripMonitoringJourney currentJourney = null;
	private Line currentLine = null;
	private Odv currentStop = null;
	/**
	 * For example, after efa, journeys and journey have started, this holds
	 * "/efa/journeys/journey"; endElement removes the last segment again.
	 */
	private String xPath = "";
	private String currentAttributeName = null;
	private String currentAttributeValue = null;

	public JourneyResponseHandler(ArrayList<TripMonitoringJourney> journeys)
	{
		this.journeys = journeys;
	}

	public void abort()
	{
		this.active = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if(this.active)
		{
			super.characters(ch, start, length);
			this.innerText = this.innerText + new String(ch, start, length);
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
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if(this.active)
		{
			// The path is compared before its last segment is removed, so it still names the
			// element that is closing.
			if("/efa/journeys/journey/itdMeansOfTransport".equals(this.xPath))
			{
				this.currentJourney.setLine(this.currentLine);
				this.currentLine = null;
			}
			else if("/efa/journeys/journey/stops/stop".equals(this.xPath))
			{
				this.currentJourney.getStops().add(this.currentStop);
				this.currentStop = null;
			}
			else if("/efa/journeys/journey/stops/stop/genAttrList/genAttrElem/name".equals(this.xPath))
			{
				// The name and value texts are held until their enclosing genAttrElem closes and
				// pairs them.
				this.currentAttributeName = this.innerText;
			}

			else if("/efa/journeys/journey/stops/stop/genAttrList/genAttrElem/value".equals(this.xPath))
			{
				this.currentAttributeValue = this.innerText;
			}
			else if("/efa/journeys/journey/stops/stop/genAttrList/genAttrElem".equals(this.xPath))
			{

				// An attribute is added only when both name and value were seen; both are then
				// reset so one element never reuses a value from the previous one.
				if(this.currentAttributeName != null && this.currentAttributeValue != null)
				{
					this.currentStop.addAttribute(this.currentAttributeName, this.currentAttributeValue);
				}
				this.currentAttributeName = null;
				this.currentAttributeValue = null;
			}
			else if("/efa/journeys/journey".equals(this.xPath))
			{
				// Adding on close means the list holds only journeys whose children have all been
				// processed.
				this.journeys.add(this.currentJourney);
				this.currentJourney = null;
			}

			// Drops the final segment, so "/efa/journeys/journey" becomes "/efa/journeys".
			StringBuilder sb = new StringBuilder(this.xPath);
			sb = sb.delete(this.xPath.lastIndexOf("/"), this.xPath.length());
			this.xPath = sb.toString();
		}

	}

	public boolean isActive()
	{
		return this.active;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		if(this.active)
		{
			super.startElement(uri, localName, name, attributes);
			this.innerText = "";
			this.xPath = this.xPath + "/" + localName;
			if("/efa/journeys".equals(this.xPath))
			{
				// Clears the list when the journeys element opens rather than in the constructor,
				// so parsing into a reused list does not pile up old journeys.
				this.journeys.clear();
			}
			else if("/efa/journeys/journey".equals(this.xPath))
			{
				this.currentJourney = new TripMonitoringJourney();
				// bufferTime sets the journey filter threshold; a non-numeric value is logged and
				// the threshold is left unchanged.
				if(attributes != null && attributes.getValue("bufferTime") != null)
				{
					try
					{
						this.currentJourney.getFilter().setThreshold(Integer.parseInt(attributes.getValue("bufferTime")));
					}
					catch(NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
			}
			else if("/efa/journeys/journey/itdMeansOfTransport".equals(this.xPath))
			{
				// Each attribute is copied only if present; net set from "network" here can be
				// overwritten by the motDivaParams network that follows.
				this.currentLine = new Line();
				if(attributes != null)
				{
					if(attributes.getValue("name") != null)
					{
						this.currentLine.setName(attributes.getValue("name"));
					}
					if(attributes.getValue("shortname") != null)
					{
						this.currentLine.setNumber(attributes.getValue("shortname"));
					}

					if(attributes.getValue("motType") != null)
					{
						try
						{
							// A "motType" that is not a number makes parseInt throw
							// NumberFormatException, which is caught here.
							this.currentLine.setMotType(Integer.parseInt(attributes.getValue("motType")));
						}
						catch(NumberFormatException e)
						{
							e.printStackTrace();
						}
					}
					if(attributes.getValue("destination") != null)
					{
						this.currentLine.setDestination(attributes.getValue("destination"));
					}
					if(attributes.getValue("network") != null)
					{
						this.currentLine.setNet(attributes.getValue("network"));
					}
				}
			}
			else if("/efa/journeys/journey/itdMeansOfTransport/motDivaParams".equals(this.xPath))
			{
				if(attributes != null && this.currentLine != null)
				{
					// The line attribute is split after its second character, so "ab123" gives
					// branch "ab" and id "123"; values of length 2 or less are ignored so the id
					// is never empty.
					if(attributes.getValue("line") != null && attributes.getValue("line").length() > 2)
					{
						this.currentLine.setBranch(attributes.getValue("line").substring(0, 2));
						this.currentLine.setId(attributes.getValue("line").substring(2, attributes.getValue("line").length()));
					}
					if(attributes.getValue("project") != null)
					{
						this.currentLine.setProject(attributes.getValue("project"));
					}
					if(attributes.getValue("direction") != null)
					{
						this.currentLine.setDirection(attributes.getValue("direction"));
					}
					if(attributes.getValue("network") != null)
					{
						this.currentLine.setNet(attributes.getValue("network"));
					}
				}
			}

			else if("/efa/journeys/journey/stops/stop".equals(this.xPath))
			{
				// The stop is filled from its attributes here and attached to the current journey
				// only when the stop element ends.
				this.currentStop = new Odv();
				if(attributes != null)
				{
					if(attributes.getValue("id") != null)
					{
						this.currentStop.setID(attributes.getValue("id"));
					}
					if(attributes.getValue("area") != null)
					{
						this.currentStop.getAdditionalStopInformation().area = attributes.getValue("area");
					}
					if(attributes.getValue("gid") != null)
					{
						this.currentStop.getAdditionalStopInformation().globalId = attributes.getValue("gid");
					}
					if(attributes.getValue("name") != null)
					{
						this.currentStop.setName(attributes.getValue("name"));
					}
					if(attributes.getValue("place") != null)
					{
						this.currentStop.setPlaceName(attributes.getValue("place"));
					}
				}
			}
		}
	}

}
