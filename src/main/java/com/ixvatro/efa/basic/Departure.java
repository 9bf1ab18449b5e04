/*
 * Holds one departure or arrival at a stop: its line, its departure point, its following stops,
 * notes, disruption reports and follow-up realtime times. The departure point's planned and
 * realtime times back the time getters. Most fields are filled through setters, but the second
 * constructor builds the bean from an offline timetable departure, resolving stop, place and line
 * through DataManager. The towards text is stored here and also pushed into the line's
 * destination, so the two match only while the Line object is not replaced afterwards.
 */
package com.ixvatro.efa.basic;

import android.support.annotation.NonNull;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.Stop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bean for a departure.
 */
public class Departure  implements Serializable 
{
	private final Odv departurePoint = new Odv();
	private String fromText = null;
	private boolean isArrival = false;
	private boolean isOutfall = false;
	private boolean isRealtimeMonitored = false;	
	private Line line = new Line();
	private int mot = -1;
	private ArrayList<Long> nextRealtimeDepartures = null;
	
	/** stamp for assessing retention */
	private long nextRealtimeDeparturesRequestStamp = -1l;
	
	private final ArrayList<Odv> nextStops = new ArrayList<Odv>();
	private final ArrayList<Note> notes = new ArrayList<Note>();
	private Departure parentDeparture = null;
	private String platform = null;
	private final ArrayList<Report> reports = new ArrayList<Report>();
	private String towardsText = null;
	private String tripCode = null;	
	protected HashMap<String, String> genericAttributes = new HashMap<String, String>();
	
	public Departure()
	{
		
	}
	
	public Departure(FirstDepartures.Departure kernelDeparture)
	{
		
		// When the stop is unknown, the departure point gets no stop name, ID, place or
		// coordinates here; only the two times below are filled.
		Stop stop = DataManager.getInstance().getStop(kernelDeparture.originStopID);
		if (stop != null) {
			departurePoint.setAsStop(stop.name, ""+stop.id) ;
			Place p = DataManager.getInstance().getPlace(stop.placeId);
			if (p != null) {
				departurePoint.setPlaceName(p.name);
			}
		}
		
		// Offline data carries a single time, so planned and realtime get the same value and
		// differ by zero.
		departurePoint.setRealTime(kernelDeparture.departureTime);
		departurePoint.setPlannedTime(kernelDeparture.departureTime);
		
		if (stop != null) {
			departurePoint.setCoordX(stop.realX);
			departurePoint.setCoordY(stop.realY);
		}
		
		setTowardsText(kernelDeparture.directionTowardsText);
		
		com.ixvatro.offline.data.Line l = DataManager.getInstance().getLine(kernelDeparture.lineID);
		if (l != null) {
			// The numeric offline id is cast to int, truncating it, before being turned into a
			// string.
			getLine().setId(""+(int) l.id);
			setLineName(l.name);
			int mot = l.getMot();
			// THIs maps the offline mot to the corresponding EFA mot of the profile
			if (I18n.has("Offline_Mot_"+mot)) {
				// When a text resource keyed Offline_Mot_<mot> exists, its value replaces the
				// offline mot; for offline mot 3 the key is Offline_Mot_3. A non-numeric value
				// makes parseInt throw, which aborts the constructor.
				mot = Integer.parseInt(I18n.get("Offline_Mot_"+mot));
			}
			setMot(mot);
		}
	}
	
	/**Compares planned time, line, origin text and departure point*/
	public boolean equals(Departure other)
	{
		// Takes a Departure parameter, so it is an overload: calls through Object.equals, as in
		// collections, do not reach it. A null fromText on this side matches any fromText on the
		// other side, while a non-null one is compared with equals.
		return   getPlannedDepartureTime() == other.getPlannedDepartureTime() 
				&& this.getLine().equals(other.getLine())
				&& (fromText == null || fromText.equals(other.fromText))
				&& this.getDeparturePoint().getID().equals(other.getDeparturePoint().getID());
	}
	
	public Odv getDeparturePoint()
	{
		return this.departurePoint;
	}
	
	public String getFromText()
	{
		return this.fromText;
	}
	
	@NonNull
	public HashMap<String, String> getGenericAttributes()
	{
		return genericAttributes;
	}
	
	public Line getLine()
	{
		return this.line;
	}
	
	public String getLineID()
	{
		return this.line.getEfaLineID();
	}
	
	public String getLineName()
	{
		return this.line.getName();
	}
	
	/**returns the most important report: a canceled one beats a heavily delayed one,
	 * which beats any other*/
	
	public Report getMostImportantReport()
	{
		// Reports that reference notes are the candidates; only if none do are all reports used,
		// and null is returned when there are none. The first candidate is taken, a CANCELED one
		// then replaces it, and a HEAVILY_DELAYED one replaces it unless the current pick is
		// CANCELED. Example: A is ordinary with notes, B is CANCELED without notes and C is
		// HEAVILY_DELAYED with notes. The candidates are A and C, so C wins and B is never
		// considered.
		Report worst = null;
		List<Report> repList = new ArrayList<Report>();
		for (Report r: getReports()) {
			if (r.getReferencedNotes().size() != 0) {
				//prefer reports that reference notes
				repList.add(r);
			}
		}
		if (repList.isEmpty()) {
			//otherwise use all reports
			repList = getReports();
		}
		for(Report r : repList)
		{
			if (worst == null)
			{
				worst = r;
			}
			else if (r.getContent().equals("CANCELED"))
			{
				worst = r;
			}
			else if (r.getContent().equals("HEAVILY_DELAYED") && !worst.getContent().equals("CANCELED"))
			{
				worst = r;
			}			
		}
		
		return worst;
	}
	
	public int getMot()
	{
		return this.mot;
	}
	
	public ArrayList<Long> getNextRealtimeDepartures()
	{
		return this.nextRealtimeDepartures;
	}
	
	public long getNextRealtimeDeparturesRequestStamp()
	{
		return this.nextRealtimeDeparturesRequestStamp;
	}
	
	public ArrayList<Odv> getNextStops()
	{
		return this.nextStops;
	}
	
	public ArrayList<Note> getNotes()
	{
		return this.notes;
	}
	
	public Departure getParentDeparture()
	{
		return this.parentDeparture;
	}
	
	public long getPlannedDepartureTime()
	{
		return this.departurePoint.getPlannedTime();
	}
	
	public String getPlatform()
	{
		return this.platform;
	}
	
	public long getRealtimeDepartureTime()
	{
		return this.departurePoint.getRealTime();
	}
	
	public ArrayList<Report> getReports()
	{
		return this.reports;
	}
	
	public String getTowardsText()
	{
		return this.towardsText;
	}

	public String getTripCode()
	{
		return tripCode;
	}	
	
	public boolean isArrival()
	{
		return this.isArrival;
	}
	
	public boolean isOutfall()
	{
		return this.isOutfall;
	}
	
	public boolean isRealtimeMonitored()
	{
		return this.isRealtimeMonitored;
	}
	
	public void setArrival(boolean isArrival)
	{
		this.isArrival = isArrival;
	}
	
	public void setFromText(String fromText)
	{
		this.fromText = fromText;
	}
	
	public void setGenericAttributes(HashMap<String, String> genericAttributes)
	{
		this.genericAttributes = genericAttributes;
	}
	
	public void setLine(Line line)
	{
		this.line = line;
	}
	
	/**
	 * Parses the colon-separated EFA id into the current Line's fields; getLineID rebuilds the id
	 * from those fields.
	 */
	public void setLineID(String lineID)
	{
		this.line.setFromEfaID(lineID);
	}
	
	public void setLineName(String lineName)
	{
		this.line.setName(lineName);
	}
	
	public void setMot(int mot)
	{
		this.mot = mot;
	}
	
	public void setNextRealtimeDepartures(ArrayList<Long> nextRealtimeDepartures)
	{
		this.nextRealtimeDepartures = nextRealtimeDepartures;
	}
	
	public void setNextRealtimeDeparturesRequestStamp(
			long nextRealtimeDeparturesRequestStamp) {
		this.nextRealtimeDeparturesRequestStamp = nextRealtimeDeparturesRequestStamp;
	}

	public void setOutfall(boolean isOutfall)
	{
		this.isOutfall = isOutfall;
	}
	
	public void setParentDeparture(Departure parentDeparture)
	{
		this.parentDeparture = parentDeparture;
	}
	
	public void setPlannedDepartureTime(long departureTime)
	{
		this.departurePoint.setPlannedTime(departureTime);
	}
	
	public void setPlatform(String platform)
	{
		this.platform = platform;
	}
	
	public void setRealtimeDepartureTime(long rtDepartureTime)
	{
		this.departurePoint.setRealTime(rtDepartureTime);
	}
	
	public void setRealtimeMonitored(boolean isRealtimeMonitored)
	{
		this.isRealtimeMonitored = isRealtimeMonitored;
	}
	
	/**
	 * Also writes the destination of the current Line. A later setLine replaces that Line, and the
	 * new one does not receive this text.
	 */
	public void setTowardsText(String towardsText)
	{
		this.towardsText = towardsText;
		this.line.setDestination(towardsText);
	}
	
	public void setTripCode(String tripCode)
	{
		this.tripCode = tripCode;
	}
}
