/*
 * Parses the journey-check XML reply with SAX, tracking the current element path as a slash-joined
 * string of local names and acting only on specific paths. An rtJob or addinfoJob element selects
 * the current job by matching its jobId against the jobs passed in. Within each inner rtStatus,
 * the stopKey, itdDate, itdTime and motDivaParams children fill in a pending delay, which is
 * attached on the closing tag to every journey of that job whose line has the same EFA line ID.
 * Within addinfoStatus, a motDivaParams child sets the line, and each addinfo element after it
 * becomes a disruption attached at once to the matching journeys. Calling abort makes every
 * callback return immediately.
 */
package com.ixvatro.efa.http.JourneyCheck;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDelay;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDisruption;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class JourneyCheckResponseHandler extends EfaResponseHandler 
{
	private ArrayList<TripMonitoringJob> jobs;
	private TripMonitoringJob currentJob;
	/**
	 * Cleared only by abort; the request checks it after parsing to decide whether to notify its
	 * listener.
	 */
	boolean active = true;
	/**
	 * Path of the currently open elements, e.g. "/efa/journeyChecks/rtJob" while inside an rtJob
	 * element.
	 */
	private String xPath;
	/**
	 * Text collected since the most recent start tag; reset at every startElement.
	 */
	private String innerText;
	private TripMonitoringDelay currentDelay = null;
	private Line currentLine = null;
	/**
	 * Date and time of the pending delay, assembled from itdDate and itdTime; parts absent from
	 * the XML keep the values of the moment it was created.
	 */
	private Date dateTime = null;
	
	public JourneyCheckResponseHandler(ArrayList<TripMonitoringJob> jobs)
	{
		xPath = "";
		this.jobs = jobs;
	}
	
	public void abort()
	{
		active = false;
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (!active)
			return;
		
		super.characters(ch, start, length);
		innerText += new String(ch, start, length);
	}
	
	public void endDocument() throws SAXException
	{
		if (!active)
			return;
		
		super.endDocument();
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (!active)
			return;
		
		// Attachment waits for the closing tag because the line and date arrive in child elements;
		// without a motDivaParams child the delay is dropped, and it is added to several journeys
		// if they share the line.
		if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus".equals(xPath)){
			if (dateTime != null)
				currentDelay.setDateTime(dateTime.getTime());
			if (currentLine != null){
				for (TripMonitoringJourney journey : currentJob.getJourneys())
					if (journey.getLine() != null)
						if (journey.getLine().getEfaLineID("<net>:<branch><line>:<lineExt>:<dir>:").equals(currentLine.getEfaLineID("<net>:<branch><line>:<lineExt>:<dir>:"))){
							journey.getDelays().add(currentDelay);
							currentDelay.setLine(journey.getLine());
						}
			}
		}
		
		StringBuilder sb = new StringBuilder(xPath);
		// Removes the last segment after the check above, so the check still sees the closing
		// element's own path; "/efa/journeyChecks/rtJob" becomes "/efa/journeyChecks".
		sb.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = sb.toString();
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (!active)
			return;

		super.startElement(uri, localName, qName, attributes);
		innerText = "";
		xPath += "/" + localName;

		if ("/efa/journeyChecks/rtJob".equals(xPath))
		{		
			// Reset first so an unknown jobId leaves no job selected instead of keeping the
			// previous one.
			currentJob = null;
			
			if (attributes != null)
			{
				if (attributes.getValue("jobId")!=null)
				{
					String jobId = attributes.getValue("jobId");
					for (TripMonitoringJob job : jobs){
						if (job.getId().equals(jobId)){
							currentJob = job;
							break;
						}
					}
				}
			}
		}
		else if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus".equals(xPath))
		{
			// Cleared per status so a date or line from the previous status cannot leak into this
			// delay.
			dateTime = null;
			currentLine = null;
			currentDelay = new TripMonitoringDelay();
			if (attributes != null){
				
				if (attributes.getValue("delay")!= null){
					try{
						currentDelay.setDelay(Integer.parseInt(attributes.getValue("delay")));
					}catch (NumberFormatException e){
						e.printStackTrace();
					}
				}
				if (attributes.getValue("rtStatus")!= null){
					try {
						currentDelay.setRealTimeStatus(Integer.parseInt(attributes.getValue("rtStatus")));
					} catch (NumberFormatException e){
						e.printStackTrace();
					}
				}
				if (attributes.getValue("tripKey")!= null)
					currentDelay.setTripKey(attributes.getValue("tripKey"));
			}
		
		}
		else if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus/stopKey".equals(xPath))
		{
			Odv odv = new Odv();
			if (attributes != null){
				if (attributes.getValue("key")!= null)
					odv.setID(attributes.getValue("key"));
				if (attributes.getValue("gid")!= null)
					odv.getAdditionalStopInformation().globalId = attributes.getValue("gid");
			}
			// A later stopKey in the same status replaces the earlier stop; only the last is kept.
			currentDelay.setStop(odv);
		}
		else if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus/itdDate".equals(xPath))
		{	if (dateTime==null)
				dateTime = new Date();
			
			if (attributes != null){
				try{
					if (attributes.getValue("day")!= null)
						dateTime.setDate(Integer.parseInt(attributes.getValue("day")));
					if (attributes.getValue("month")!= null)
						dateTime.setMonth(Integer.parseInt(attributes.getValue("month")) - 1);
					if (attributes.getValue("year")!= null)
						dateTime.setYear(Integer.parseInt(attributes.getValue("year")) - 1900);
				}catch (NumberFormatException e){
					e.printStackTrace();
				}
			}
		}
		else if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus/itdTime".equals(xPath))
		{
			if (dateTime==null)
				dateTime = new Date();
			
			if (attributes != null){
				try{
					if (attributes.getValue("minute")!= null)
						dateTime.setMinutes(Integer.parseInt(attributes.getValue("minute")));
					if (attributes.getValue("hour")!= null)
						dateTime.setHours(Integer.parseInt(attributes.getValue("hour")));
				}catch (NumberFormatException e){
					e.printStackTrace();
				}
			}
		}
		else if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus/motDivaParams".equals(xPath))
		{
			currentLine = new Line();
			if (attributes != null){
				try{
					if (attributes.getValue("line")!= null)
						currentLine.setId(attributes.getValue("line"));
					if (attributes.getValue("direction")!= null)
						currentLine.setDirection(attributes.getValue("direction"));
					if (attributes.getValue("project")!= null)
						currentLine.setProject(attributes.getValue("project"));
					if (attributes.getValue("network")!= null)
						currentLine.setNet(attributes.getValue("network"));
				}catch (NumberFormatException e){
					e.printStackTrace();
				}
			}
		}
		else if ("/efa/journeyChecks/addinfoJob".equals(xPath)){
			currentJob = null;
			if (attributes != null)
				if (attributes.getValue("jobId")!= null){
					String jobId = attributes.getValue("jobId");
					for (TripMonitoringJob job : jobs)
						if (job.getId().equals(jobId)){
							currentJob = job;
							break;
						}
						
				}
			
		}
		else if ("/efa/journeyChecks/addinfoJob/addinfoStatus/addinfoStatus".equals(xPath))
		{
			// Cleared so addinfo entries without their own motDivaParams are not matched against a
			// line from an earlier status.
			currentLine = null;
		}
		else if ("/efa/journeyChecks/addinfoJob/addinfoStatus/addinfoStatus/motDivaParams".equals(xPath))
		{
			currentLine = new Line();
			if (attributes != null){
				try{
					if (attributes.getValue("line")!= null)
						currentLine.setId(attributes.getValue("line"));
					if (attributes.getValue("direction")!= null)
						currentLine.setDirection(attributes.getValue("direction"));
					if (attributes.getValue("project")!= null)
						currentLine.setProject(attributes.getValue("project"));
					if (attributes.getValue("network")!= null)
						currentLine.setNet(attributes.getValue("network"));
				}catch (NumberFormatException e){
					e.printStackTrace();
				}
			}
		}
		else if ("/efa/journeyChecks/addinfoJob/addinfoStatus/addinfoStatus/addinfoList/addinfo".equals(xPath))
		{
			// Created and attached on the start tag, since all its data comes from attributes.
			TripMonitoringDisruption disruption = new TripMonitoringDisruption();
			
			if (attributes.getValue("infoId")!= null)
				disruption.setAddInfoId(attributes.getValue("infoId"));
			if (attributes.getValue("seqId")!= null)
				disruption.setSequenceId(attributes.getValue("seqId"));

			if (currentLine != null){
				for (TripMonitoringJourney journey : currentJob.getJourneys())
					if (journey.getLine() != null)
						if (journey.getLine().getEfaLineID("<net>:<branch><line>:<lineExt>:<dir>:").equals(currentLine.getEfaLineID("<net>:<branch><line>:<lineExt>:<dir>:"))){
							journey.getDisruptions().add(disruption);
							disruption.setJourney(journey);
						}
			}
		}
	}
}
