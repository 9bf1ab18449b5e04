/*
 * Describes one interchange between an origin and a destination point, with its foot path details
 * and name/value attributes. The initialized flag starts false, only initialize() sets it, and
 * nothing clears it.
 */
package com.ixvatro.efa.basic;

import java.util.ArrayList;

public class InterchangeInfo
{
	public class Attribute
	{
		public String name;
		public String value;
	}

	public class FootPathInfo
	{

		public String distance;
		public String duration;
		public ArrayList<String> footPathPartInfoTypes = new ArrayList<String>();
	}
	private ArrayList<Attribute> genericAttributes;
	private boolean initialized = false;

	private Odv origin;
	private Odv destination;

	private ArrayList<FootPathInfo> footPathInfos = new ArrayList<FootPathInfo>();

	public InterchangeInfo()
	{
		super();
		this.genericAttributes = new ArrayList<Attribute>();
	}

	public void initialize()
	{
		this.initialized = true;
	}

	public boolean isInitialized()
	{
		return this.initialized;
	}

	public ArrayList<FootPathInfo> getFootPathInfos()
	{
		return this.footPathInfos;
	}

	public ArrayList<Attribute> getAttributes()
	{
		return this.genericAttributes;
	}

	public Odv getOrigin() {
		return origin;
	}

	public Odv getDestination() {
		return destination;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public static String calculateInterchangeIdentifier(Odv origin) {
		return calculateInterchangeIdentifier(origin, false);
	}

	/**
	 * Returns an empty string for a null origin and the bare ID for an entrance or exit. Otherwise
	 * it joins ID and area with a colon, so ID 123 in area 2 gives 123:2.
	 */
	public static String calculateInterchangeIdentifier(Odv origin, boolean isEntranceExit) {
		String returnString = "";
		if (origin != null) {
			if (isEntranceExit)
				returnString = origin.getID();
			else
				returnString = origin.getID() + ":" + origin.getArea();
		}
		return returnString;
	}

}
