/*
 * Holds one community disruption report, as filled in by the reports message parser, and exposes
 * the data its references point to. Besides its plain fields, a report carries Reference entries,
 * and each entry's type string selects how its JSON data is read. Line, Stop, Note and TripInfo
 * references are decoded lazily on first request by the getReferenced methods and getTripCode.
 * Each of these strips backslashes and walks the fields with a Jackson streaming parser. Decoded
 * results are cached in fields, so the references should be in place before those getters are
 * first called.
 */
package com.ixvatro.efa.social.disruptions.data;

import android.support.annotation.NonNull;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Report implements Serializable {

	private int id;
	private String content;
	private String type;
	private float liability;
	private int rating =0;
	private boolean creator;
	private java.util.Date creationTime;
	/**
	 * Cache for getReferencedNotes. An empty list means either not decoded yet or no notes found.
	 */
	private ArrayList<String> notes = new ArrayList<String>();
	/**
	 * Cache for getReferencedStops; it stays null until the first call.
	 */
	private ArrayList<Odv> stops;
	/**
	 * Cache for getReferencedLines; it stays null until the first call.
	 */
	private ArrayList<Line> lines = null;
	/**
	 * Cache for getTripCode. An empty string means no code has been found, so a missing code is
	 * searched for again on every call.
	 */
	private String tripCode = "";

	/**
	 * Raw references from the server reply. Both constructors start it as an empty list so that
	 * the parser can append to it.
	 */
	private ArrayList<Reference> referencesList;

	public Report() {
		referencesList = new ArrayList<Reference>();
	}

	public Report(int Id, String content, float liability, boolean isCreator, Date creationTime) {
		this.id = Id;
		this.content = content;
		this.liability = liability;
		this.creator = isCreator;
		this.creationTime = creationTime;
		this.referencesList = new ArrayList<Reference>();
	}

	/**
	 * Comparison based on Content, Date, ShortDescription, ID and References (and ignores attributes Liability and AmountRatings)
	 */
	@Override
	public boolean equals(Object obj) {

		
		// A null argument fails instanceof, so equals returns false.
		if (!(obj instanceof Report))
			return false;

		Report objReport = (Report) obj;

		// A null content and a non-null content differ, while two nulls count as equal; creation
		// time is checked the same way below.
		if ((this.getContent() == null && objReport.getContent() != null)
				|| (this.getContent() != null && objReport.getContent() == null))
			return false;
		if ((this.getContent() != null) && (objReport.getContent() != null)) {
			if (!(this.getContent().equals(objReport.getContent())))
				return false;
		}
		if ((this.getCreationTime() == null && objReport.getCreationTime() != null)
				|| (this.getCreationTime() != null && objReport.getCreationTime() == null))
			return false;
		if ((this.getCreationTime() != null) && (objReport.getCreationTime() != null)) {
			if (!(this.getCreationTime().equals(objReport.getCreationTime())))
				return false;
		}

		// getViewDescription builds its result by concatenation and never returns null, so in
		// practice only the equals check below decides here.
		if ((this.getViewDescription() == null && objReport.getViewDescription() != null)
				|| (this.getViewDescription() != null && objReport.getViewDescription() == null))
			return false;
		if ((this.getViewDescription() != null) && (objReport.getViewDescription() != null)) {
			if (!(this.getViewDescription().equals(objReport.getViewDescription())))
				return false;
		}
		if (this.getId() != objReport.getId())
			return false;

		// references are compared regardless of their order
		Iterator<Reference> referencesIterator = this.getReferencesList().iterator();
		Reference reference_IT;
		// Checking containment in both directions makes the lists match as sets. Duplicates are
		// ignored, so [a, a] equals [a], and Reference.equals decides what counts as a match.
		while (referencesIterator.hasNext()) {
			reference_IT = referencesIterator.next();
			if (!objReport.getReferencesList().contains(reference_IT)) {
				return false;
			}
		}
		Iterator<Reference> referencesIteratorObjReport = objReport.getReferencesList().iterator();
		while (referencesIteratorObjReport.hasNext()) {
			reference_IT = referencesIteratorObjReport.next();
			if (!this.getReferencesList().contains(reference_IT)) {
				return false;
			}
		}
		return true;
	}

	public String getContent() {
		return content;
	}

	public java.util.Date getCreationTime() {
		return creationTime;
	}

	public int getId() {
		return id;
	}

	public float getLiability() {
		return liability;
	}

	public int getRating() {
		return rating;
	}


	public ArrayList<Line> getReferencedLines() {
		// The list is built only once, so references changed after the first call are not
		// reflected.
		if (lines == null) {
			lines = new ArrayList<Line>();
			for (Reference ref : this.referencesList) {
				if (ref.getType().equals("Line")) {
					Line l = new Line();
					JsonFactory fac = new JsonFactory();
					JsonParser jp;
					try {

						// Backslashes are removed before parsing. For example, {\"Name\":\"4\"}
						// becomes {"Name":"4"}, which the parser can read.
						String data = ref.getData().replace("\\", "");

						jp = fac.createJsonParser(data);
						// Consumes the opening START_OBJECT, so the loop then reads field by field
						// up to the matching END_OBJECT.
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String fieldname = jp.getCurrentName();
							if (null == fieldname) {
								continue;
							}
							if (fieldname.equals("Name")) {
								// nextValue moves from the field name to its value before the
								// value is read.
								jp.nextValue();
								l.setName(jp.getText());
							} else if (fieldname.equals("MOT")) {
								jp.nextValue();
								l.setMotType(jp.getIntValue());
							} else if (fieldname.equals("Towards")) {
								jp.nextValue();
								l.setDestination(jp.getText());
							} else if (fieldname.equals("ID")) {
								jp.nextValue();
								l.setFromEfaID(jp.getText());
							}
						}
						// A line is added only if its whole object parsed. On a parse error the
						// stack trace is printed and that line is dropped.
						lines.add(l);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return lines;
		}
		else {

			return this.lines;} 
	}

	public String getTripCode() {
		// Each TripInfo reference is scanned for a TripCode field. The break only ends parsing of
		// the current reference, so a TripCode in a later TripInfo reference overwrites an earlier
		// one.
		if(tripCode.isEmpty()){
			for (Reference ref : this.referencesList) {
				if (ref.getType().equals("TripInfo")) {
					
					JsonFactory fac = new JsonFactory();
					JsonParser jp;
					
					try {
						String data = ref.getData().replace("\\", "");

						jp = fac.createJsonParser(data);
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String fieldname = jp.getCurrentName();
							if (null == fieldname) {
								continue;
							}
							if (fieldname.equals("TripCode")) {
								jp.nextValue();
								this.tripCode = jp.getText();
								break;
							}	
						}
					} catch (Exception e) {
						// A parse error stops the whole search and returns whatever code has been
						// found so far, which may be empty.
						return this.tripCode;
					}
				}
			}	
			return this.tripCode;
		}
		else{
			return this.tripCode;
		}

	}

	
	@NonNull
	public ArrayList<String> getReferencedNotes() {
		
		// Notes are cached only once at least one has been found. When none exist, the Note
		// references are parsed again on every call.
		if(this.notes.size() != 0){
			return this.notes;
		}
		else{
			for (Reference ref : this.referencesList) {
				if (ref.getType().equals("Note")) {
					
					
					JsonFactory fac = new JsonFactory();
					JsonParser jp;
					try {
						
						String data = ref.getData().replace("\\", "");

						jp = fac.createJsonParser(data);
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String fieldname = jp.getCurrentName();
							if (null == fieldname) {
								continue;
							}
							if (fieldname.equals("Note")) {
								jp.nextValue();
								// Every Note field is appended, so one reference can yield several
								// notes.
								notes.add(jp.getText());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return notes;
		}
	}

	public ArrayList<Odv> getReferencedStops() {
		if (stops != null) {
			return this.stops;
		}
		else{
			stops = new ArrayList<Odv>();
			for (Reference ref : this.referencesList) {
				if (ref.getType().equals("Stop")) {
					Odv odv = new Odv();
					JsonFactory fac = new JsonFactory();
					JsonParser jp;
					try {
						String data = ref.getData().replace("\\", "");

						jp = fac.createJsonParser(data);
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String fieldname = jp.getCurrentName();
							if (null == fieldname) {
								continue;
							}
							if (fieldname.equals("Name")) {
								jp.nextValue();
								odv.setName(jp.getText());
							} else if (fieldname.equals("PlaceName")) {
								jp.nextValue();
								odv.setPlaceName(jp.getText());
							} else if (fieldname.equals("ID")) {
								jp.nextValue();
								odv.setID(jp.getText());
							} else if (fieldname.equals("Coords")) {
								jp.nextValue();
								// Coords is read as X:Y; for example, 3.5:7.25 gives X 3.5 and Y
								// 7.25. A value without a colon throws, the exception is caught
								// below, and the stop is not added.
								String[] coords = jp.getText().split(":");
								odv.setCoordX(Double.parseDouble(coords[0]));
								odv.setCoordY(Double.parseDouble(coords[1]));
							}
						}
						stops.add(odv);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return this.stops;
		}

	}

	public ArrayList<Reference> getReferencesList() {
		return referencesList;
	}

	public String getType() {
		return type;
	}

	public String getViewDescription() {
		String shortDescrption = "";

		// The result is the localized text for the content key, then a space, then the localized
		// reported suffix.
		shortDescrption += I18n.get("CommunityDisruptions.ShortDescription." + this.getContent());
		shortDescrption += " " + I18n.get("CommunityDisruptions.ShortDescription.XYReported");

		return shortDescrption;
	}

	public boolean isCreator() {
		return creator;
	}

	/**
	 * Checks if the report is about the line specified in the function call.
	 */
	 public boolean isLineConcerned(String lineName, String towards) {
		boolean res = false;
		// This call decodes the line references on first use. A line matches only when both its
		// name and its direction equal the arguments.
		for (Line l : this.getReferencedLines()) {
			if (l.getName().equals(lineName) && l.getDirection().equals(towards)) {
				res = true;
				break;
			}
		}
		return res;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreator(boolean creator) {
		this.creator = creator;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLiability(float liability) {
		this.liability = liability;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}


	public void setReferencesList(ArrayList<Reference> referencesList) {
		this.referencesList = referencesList;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCreationTime(String dateString) {
		try {
			// If parsing fails, the stack trace is printed and the previous creation time is kept;
			// for a newly created report that is null.
			this.creationTime = DateTimeHelper.getDateFromISO8601String(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

}
