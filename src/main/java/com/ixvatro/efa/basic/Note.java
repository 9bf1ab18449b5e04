/*
 * A serializable message record filled through setters. The priority is kept as text and ranked on
 * demand against PRIORITIES, so getNotes, hasNotes and getMostImportantNote compare notes by that
 * rank. Periods added through addValidity widen validFrom and validUntil to the earliest start and
 * the latest end, while the plain setters overwrite those bounds directly.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A disruption or information message (EFA additional information): texts, priority, validity,
 * concerned lines and stops, links. The static helpers filter lists of notes by priority; the
 * priorities rank veryLow &lt; low &lt; normal &lt; high &lt; veryHigh.
 */
public class Note implements Serializable {

	/** Notes from this rank (normal) on are shown as alerts. */
	public static final int MINIMUM_ALERT_PRIORITY = 3;

	/**
	 * The rank is the index plus one, so "normal" ranks 3, the value of MINIMUM_ALERT_PRIORITY.
	 */
	private static final String[] PRIORITIES = { "verylow", "low", "normal", "high", "veryhigh" };

	/** One validity period of a note. */
	public static class Validity implements Serializable {
		public long validFrom;
		public long validUntil;
	}

	private String id;
	/**
	 * Header, text and reference link start as empty strings, not null, until a setter replaces
	 * them.
	 */
	private String header = "";
	private String text = "";
	private String subject;
	private String referenceLink = "";
	private String appearance;
	private String priority;
	private String provider;
	private String type;
	private String subType;
	private String mapSymbolType;
	private long creationTime;
	private long validFrom;
	private long validUntil;
	private Odv location;
	private final ArrayList<Validity> validities = new ArrayList<Validity>();
	private final ArrayList<Line> concernedLines = new ArrayList<Line>();
	private final ArrayList<Odv> concernedStops = new ArrayList<Odv>();
	private final ArrayList<Link> links = new ArrayList<Link>();
	private final HashMap<String, String> genericAttributes = new HashMap<String, String>();

	/** Rank 1 (veryLow) to 5 (veryHigh); 0 for an unknown or missing priority. */
	private static int getPriorityRank(String priority) {
		// Matching ignores case, so "High" and "HIGH" both rank 4.
		if (priority != null)
			for (int i = 0; i < PRIORITIES.length; i++)
				if (PRIORITIES[i].equalsIgnoreCase(priority))
					return i + 1;
		return 0;
	}

	public static ArrayList<Note> getNotes(ArrayList<Note> notes, int minimumPriority) {
		ArrayList<Note> result = new ArrayList<Note>();
		// A null list gives an empty result, and an unknown priority ranks 0. With a minimum of 3,
		// notes ranked 2, 3 and 5 keep the last two.
		if (notes != null)
			for (Note n : notes)
				if (getPriorityRank(n.getPriority()) >= minimumPriority)
					result.add(n);
		return result;
	}

	public static boolean hasNotes(ArrayList<Note> notes, int minimumPriority) {
		return getNotes(notes, minimumPriority).size() > 0;
	}

	/** The note of the highest priority (the first of equals), null for no notes. */
	public static Note getMostImportantNote(ArrayList<Note> notes) {
		// Only a strictly higher rank replaces the current pick, so of two "high" notes the first
		// is kept; a list of unknown priorities returns its first note.
		Note result = null;
		if (notes != null)
			for (Note n : notes)
				if (result == null || getPriorityRank(n.getPriority()) > getPriorityRank(result.getPriority()))
					result = n;
		return result;
	}

	public void addConcernedLine(Line line) {
		concernedLines.add(line);
	}

	public void addConcernedStop(Odv stop) {
		concernedStops.add(stop);
	}

	/** Adds a validity period; the note's validFrom/validUntil span all its periods. */
	public void addValidity(Validity validity) {
		// The emptiness test must come before the add below, so that the first period sets both
		// bounds. Periods 100–200 and then 50–150 give 50–200.
		if (validities.isEmpty() || validity.validFrom < validFrom)
			validFrom = validity.validFrom;
		if (validities.isEmpty() || validity.validUntil > validUntil)
			validUntil = validity.validUntil;
		validities.add(validity);
	}

	public ArrayList<Line> getConcernedLines() {
		return concernedLines;
	}

	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public String getHeader() {
		return header;
	}

	public ArrayList<Link> getLinks() {
		return links;
	}

	public String getPriority() {
		return priority;
	}

	public String getProvider() {
		return provider;
	}

	public String getReferenceLink() {
		return referenceLink;
	}

	public String getText() {
		return text;
	}

	public long getValidFrom() {
		return validFrom;
	}

	public long getValidUntil() {
		return validUntil;
	}

	public void setAppearance(String appearance) {
		this.appearance = appearance;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLocation(Odv location) {
		this.location = location;
	}

	public void setMapSymbolType(String mapSymbolType) {
		this.mapSymbolType = mapSymbolType;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setReferenceLink(String referenceLink) {
		this.referenceLink = referenceLink;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValidFrom(long validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidUntil(long validUntil) {
		this.validUntil = validUntil;
	}
}
