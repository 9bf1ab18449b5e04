/*
 * Describes a transit line by its identifying parts (net, branch, id, extension, direction and
 * project) plus display and validity data. The colon-separated EFA line id is the exchange format:
 * setFromEfaID splits one into these fields and getEfaLineID rebuilds it, so a five-column id
 * whose branch has two characters round-trips. Three equality checks compare different subsets of
 * the fields; each treats two nulls as equal and a null against a non-null as different.
 * getBoundingBox spans all points of the routes in the attached stop sequence.
 */
package com.ixvatro.efa.basic;

import android.graphics.Rect;
import android.os.SystemClock;

import java.io.Serializable;

public class Line implements Serializable
{


	/**
	 * Marks an unknown mode of transport; motType starts with this same value.
	 */
	public static final int UNDEFINED_MOT = Integer.MAX_VALUE;
	/**
	 * These indexes match the column positions of the five-column id read by setFromEfaID: net,
	 * branch plus line, extension, direction and project.
	 */
	public static final int LINEID_SUBNET_INDEX = 0;
	public static final int LINEID_LINEID_INDEX = 1;
	public static final int LINEID_LINE_EXT_INDEX = 2;
	public static final int LINEID_DIRECTION_INDEX = 3;
	public static final int LINEID_PROJECT_INDEX = 4;

	private String branch;
	private String description;
	private String destination;
	private String direction;
	private String extension;
	private String id;
	private LineStopSequence lineStopSequence;

	private String lineVersion;

	private String name;
	private String net;
	private String number;

	private String project;

	private int motType = Integer.MAX_VALUE;

	private String tag = "";

	private String validity = "";
	/**
	 * validFrom and validTo stay -1 until set.
	 */
	private long validFrom = -1;
	private long validTo = -1;

	@Override
	public boolean equals(Object o) {
		// Routes any Line argument to the field-by-field comparison below; other objects fall back
		// to identity.
		if (o instanceof Line) {
			return equals((Line)o);
		}
		else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		// Mixes the same five fields that equals(Line) compares, so lines equal under it get equal
		// hash codes.
		int h = 31 + (id != null ? id.hashCode() : 0);
		h = 31*h + (branch != null ? branch.hashCode() : 0);
		h = 31*h + (name != null ? name.hashCode() : 0);
		h = 31*h + (number != null ? number.hashCode() : 0);
		h = 31*h + (direction != null ? direction.hashCode() : 0);
		return h;
	}

	/**
	 * Compares id, branch, name, number and direction in that order and returns as soon as one
	 * pair differs; a null argument gives false. Net, project and extension are not compared, so
	 * lines that differ only in those are equal.
	 */
	public boolean equals(Line line)
	{
		boolean equal = false;
		if (line != null)
		{
			equal = true;
			if (this.id != null && line.id != null)
			{
				equal =  this.id.equals(line.id);
			}
			else if (this.id == null && line.id == null){
				equal = true;
			}
			else if (this.id == null && line.id != null) {
				return false;
			}
			else if (this.id != null && line.id == null) {
				return false;
			}

			if(equal)
			{

				if (this.branch != null && line.branch != null)
				{
					equal =  this.branch.equals(line.branch);
				}
				else if (this.branch == null && line.branch == null){
					equal = true;
				}
				else if (this.branch == null && line.branch != null) {
					return false;
				}
				else if (this.branch != null && line.branch == null) {
					return false;
				}
			}

			if(equal)
			{
				if (this.name != null && line.name != null)
				{
					equal =  this.name.equals(line.name);
				}
				else if (this.name == null && line.name == null){
					equal = true;
				}
				else if (this.name == null && line.name != null) {
					return false;
				}
				else if (this.name != null && line.name == null) {
					return false;
				}
			}

			if(equal)
			{
				if (this.number != null && line.number != null)
				{
					equal =  this.number.equals(line.number);
				}
				else if (this.number == null && line.number == null){
					equal = true;
				}
				else if (this.number == null && line.number != null) {
					return false;
				}
				else if (this.number != null && line.number == null) {
					return false;
				}
			}

			if(equal)
			{
				if (this.direction != null && line.direction != null)
				{
					equal =  this.direction.equals(line.direction);
				}
				else if (this.direction == null && line.direction == null){
					equal = true;
				}
				else if (this.direction == null && line.direction != null) {
					return false;
				}
				else if (this.direction != null && line.direction == null) {
					return false;
				}
			}

		}
		return equal;
	}

	/**
	 * Same scheme as equals(Line), but over id, branch, net, project and direction; name and
	 * number are not compared.
	 */
	public boolean equalsWithoutName(Line line) {
		boolean equal = false;
		if (line != null)
		{
			equal = true;
			if (this.id != null && line.id != null)
			{
				equal =  this.id.equals(line.id);
			}
			else if (this.id == null && line.id == null){
				equal = true;
			}
			else if (this.id == null && line.id != null) {
				return false;
			}
			else if (this.id != null && line.id == null) {
				return false;
			}

			if(equal)
			{

				if (this.branch != null && line.branch != null)
				{
					equal =  this.branch.equals(line.branch);
				}
				else if (this.branch == null && line.branch == null){
					equal = true;
				}
				else if (this.branch == null && line.branch != null) {
					return false;
				}
				else if (this.branch != null && line.branch == null) {
					return false;
				}
			}

			if(equal)
			{
				if (this.net != null && line.net != null)
				{
					equal =  this.net.equals(line.net);
				}
				else if (this.net == null && line.net == null){
					equal = true;
				}
				else if (this.net == null && line.net != null) {
					return false;
				}
				else if (this.net != null && line.net == null) {
					return false;
				}
			}

			if(equal)
			{
				if (this.project != null && line.project != null)
				{
					equal =  this.project.equals(line.project);
				}
				else if (this.project == null && line.project == null){
					equal = true;
				}
				else if (this.project == null && line.project != null) {
					return false;
				}
				else if (this.project != null && line.project == null) {
					return false;
				}
			}


			if(equal)
			{
        if (this.direction != null && line.direction != null)
        {
          equal =  this.direction.equals(line.direction);
        }
        else if (this.direction == null && line.direction == null){
          equal = true;
        }
        else if (this.direction == null && line.direction != null) {
          return false;
        }
        else if (this.direction != null && line.direction == null) {
          return false;
        }
			}


		}
		return equal;
	}

	/** Compares id, branch, net and direction only */
	public boolean equalsWithoutNameAndProject(Line line)
	{
		// Like equalsWithoutName, except that a differing project no longer matters.
		boolean equal = false;
		if (line != null)
		{
			equal = true;
			if (this.id != null && line.id != null)
			{
				equal =  this.id.equals(line.id);
			}
			else if (this.id == null && line.id == null){
				equal = true;
			}
			else if (this.id == null && line.id != null) {
				return false;
			}
			else if (this.id != null && line.id == null) {
				return false;
			}

			if(equal)
			{

				if (this.branch != null && line.branch != null)
				{
					equal =  this.branch.equals(line.branch);
				}
				else if (this.branch == null && line.branch == null){
					equal = true;
				}
				else if (this.branch == null && line.branch != null) {
					return false;
				}
				else if (this.branch != null && line.branch == null) {
					return false;
				}
			}

			if(equal)
			{
				if (this.net != null && line.net != null)
				{
					equal =  this.net.equals(line.net);
				}
				else if (this.net == null && line.net == null){
					equal = true;
				}
				else if (this.net == null && line.net != null) {
					return false;
				}
				else if (this.net != null && line.net == null) {
					return false;
				}
			}

			if(equal)
			{
        if (this.direction != null && line.direction != null)
        {
          equal =  this.direction.equals(line.direction);
        }
        else if (this.direction == null && line.direction == null){
          equal = true;
        }
        else if (this.direction == null && line.direction != null) {
          return false;
        }
        else if (this.direction != null && line.direction == null) {
          return false;
        }
			}
		}
		return equal;
	}

	public Rect getBoundingBox()
	{
		SystemClock.elapsedRealtime();
		// Each bound starts at the opposite extreme so the first point sets all four. Coordinates
		// are truncated to int. With no points at all, the casts turn the untouched extremes into
		// Integer.MAX_VALUE and Integer.MIN_VALUE.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		// Throws NullPointerException when no stop sequence has been set.
		for(Route route : lineStopSequence.getRoutes())
		{
			for(RoutePoint point : route.getPoints())
			{
				minX = Math.min(minX, point.x);
				maxX = Math.max(maxX, point.x);
				minY = Math.min(minY, point.y);
				maxY = Math.max(maxY, point.y);
			}
		}

		// top is maxY, bottom is minY
		Rect bounds = new Rect((int) minX, (int) maxY, (int) maxX, (int) minY);
		return bounds;
	}

	public String getBranch()
	{
		return this.branch;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getDestination()
	{
		return this.destination;
	}

	public String getDirection()
	{
		return this.direction;
	}

	public String getEfaLineID(){
		// Fills the fixed template, with branch and line id written with no separator between
		// them. Example: net abc, branch 12, id 345, extension x, direction H and project p give
		// abc:12345:x:H:p. Fields left null become empty, so a line with only id 7 gives :7:::.
		String lineID = "<net>:<branch><line>:<lineExt>:<dir>:<proj>";
		if (this.getNet() != null) {
			// replaceAll treats each field value as a regex replacement string. A backslash or
			// dollar sign in a value is therefore interpreted rather than copied, and a dollar
			// sign can make the call throw.
			lineID = lineID.replaceAll("<net>", this.getNet());
		}
		if (this.getBranch() != null) {
			lineID = lineID.replaceAll("<branch>", this.getBranch());
		}
		if (this.getId() != null) {
			lineID = lineID.replaceAll("<line>", this.getId());
		}
		if (this.getExtension() != null) {
			lineID = lineID.replaceAll("<lineExt>", this.getExtension());
		}
		if (this.getDirection() != null) {
			lineID = lineID.replaceAll("<dir>",  this.getDirection());
		}
		if (this.getProject() != null) {
			lineID = lineID.replaceAll("<proj>", this.getProject());
		}

		//Clear all other replacements to avoid potential garbage
		lineID = lineID.replaceAll("<net>", "");
		lineID = lineID.replaceAll("<branch>", "");
		lineID = lineID.replaceAll("<line>", "");
		lineID = lineID.replaceAll("<lineExt>", "");
		lineID = lineID.replaceAll("<dir>", "");
		lineID = lineID.replaceAll("<proj>", "");
		return lineID;
	}
	
	public String getEfaLineID(String lineIDTemplate) {
		// Same substitution as above, but on a caller-supplied template. Placeholders absent from
		// the template are simply not filled, and any other text is kept.
		String lineID = lineIDTemplate;
		if (this.getNet() != null) {
			lineID = lineID.replaceAll("<net>", this.getNet());
		}
		if (this.getBranch() != null) {
			lineID = lineID.replaceAll("<branch>", this.getBranch());
		}
		if (this.getId() != null) {
			lineID = lineID.replaceAll("<line>", this.getId());
		}
		if (this.getExtension() != null) {
			lineID = lineID.replaceAll("<lineExt>", this.getExtension());
		}
		if (this.getDirection() != null) {
			lineID = lineID.replaceAll("<dir>",  this.getDirection());
		}
		if (this.getProject() != null) {
			lineID = lineID.replaceAll("<proj>", this.getProject());
		}
		
		//Clear all other replacements to avoid potential garbage
		lineID = lineID.replaceAll("<net>", "");
		lineID = lineID.replaceAll("<branch>", "");
		lineID = lineID.replaceAll("<line>", "");
		lineID = lineID.replaceAll("<lineExt>", "");
		lineID = lineID.replaceAll("<dir>", "");
		lineID = lineID.replaceAll("<proj>", "");
		return lineID;
	}

	public String getExtension()
	{
		return this.extension;
	}

	public String getId()
	{
		return this.id;
	}

	public LineStopSequence getLineStopSequence()
	{
		return lineStopSequence;
	}

	public String getLineVersion()
	{
		return this.lineVersion;
	}

	public int getMotType()
	{
		return motType;
	}

	public String getName()
	{
		return this.name;
	}

	public String getNet()
	{
		return this.net;
	}

	public String getNumber()
	{
		return this.number;
	}

	public String getProject()
	{
		return this.project;
	}

	public String getTag()
	{
		return tag;
	}

	public String getValidity()
	{
		return this.validity;
	}

	public long getValidFrom()
	{
		return this.validFrom;
	}

	public long getValidTo()
	{
		return this.validTo;
	}

	public void setBranch(String branch)
	{
		this.branch = branch;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setDestination(String destination)
	{
		this.destination = destination;
	}

	public void setDirection(String direction)
	{
		this.direction = direction;
	}

	public void setExtension(String extension)
	{
		this.extension = extension;
	}

	public void setFromEfaID(String efaLineID) {
		// The -1 limit keeps trailing empty columns, so abc:12345:x:H: still has five columns,
		// with an empty project. Ids with any other column count leave every field unchanged, and
		// a null id throws.
		String[] cols = efaLineID.split(":", -1);
		if (cols.length == 5){
			String branchAndId = cols[1];
			// In the five-column form, branch and id share one column: the first two characters
			// are the branch and the rest is the id, so 12345 gives branch 12 and id 345. A column
			// of two characters or fewer leaves branch and id as they were, while the other four
			// fields are still set.
			if (branchAndId.length() > 2)
			{
				setBranch(branchAndId.substring(0,2));
				setId(branchAndId.substring(2,branchAndId.length()));
			}
			setDirection(cols[3]);
			setExtension(cols[2]);
			setNet(cols[0]);
			setProject(cols[4]);
		}
		else if (cols.length == 6){
			// The six-column form carries branch and id in separate columns, shifting extension,
			// direction and project one place to the right.
			setBranch(cols[1]);
			setId(cols[2]);
			setDirection(cols[4]);
			setExtension(cols[3]);
			setNet(cols[0]);
			setProject(cols[5]);
		}
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setLineStopSequence(LineStopSequence lineStopSequence)
	{
		this.lineStopSequence = lineStopSequence;
	}

	public void setLineVersion(String lineVersion)
	{
		this.lineVersion = lineVersion;
	}

	public void setMotType(int motType)
	{
		this.motType = motType;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setNet(String net)
	{
		this.net = net;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public void setProject(String project)
	{
		this.project = project;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}
	public void setValidity(String validity)
	{
		this.validity = validity;
	}

	public void setValidFrom(long validFrom)
	{
		this.validFrom = validFrom;
	}

	public void setValidTo(long validTo)
	{
		this.validTo = validTo;
	}

	@Override
	public String toString() {
		// Null fields appear as the text null.
		return name + " " + number + " --> " + direction + " (" + id +")";
	}
}
