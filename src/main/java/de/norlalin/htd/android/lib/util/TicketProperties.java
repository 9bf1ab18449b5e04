/*
 * Holds one ticket product: a type, a name, texts, six numeric values and flag fields whose
 * meaning depends on the constructor used. Each constructor records a parameter type from 0 to 5
 * and spreads its five values over six slots, putting -1 in the slot whose index equals that type.
 * The accessors ending in 2 only log an error on the wrong type and still return the shared field.
 * fromToFlag therefore also holds the multi and boolean flags, and zoneFlag also holds the amount
 * read through needsVFD2.
 */
package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.pauswahl.adapter.ProductItem;

/**
 * Ticket information class
 */
public class TicketProperties implements ProductItem {
	/**
	 * Six entries once any constructor has run. getValues hands out this same array, so changes
	 * made by callers show up here.
	 */
	private long[] values = null;

	/* kind of parameter set, chosen by the constructor used */
	private int paramType = -1;
	/**
	 * Holds the from-to need for type 1, the multi flag (1 or 0) for type 2, and the boolean flag
	 * for type 4.
	 */
	private int fromToFlag = 0;
	/**
	 * Holds the zone need for type 1 and the amount for type 2.
	 */
	private int zoneFlag = 0;
	private int routeFlag = 0;
	private String fromStation = "";
	private String toStation = "";
	private int use = 0;
	private String description = "";
	private String extraInfo = "";
	private String vfd = "";

	public TicketProperties(int type, String n, long wertP1, long wertP2,
							long wertP3, long wertP4, long wertP5, int needsFromTo,
							int needsZone, int needsRoute, int use, String fromStation,
							String toStation, String extraInfo, String description) {

		this.type = type;
		this.name = n;
		this.paramType = 1;

		// Type 1 leaves slot 1 as -1, so wertP2 through wertP5 land in slots 2 to 5.
		this.setValues(wertP1, -1, wertP2, wertP3, wertP4, wertP5);

		this.fromToFlag = needsFromTo;
		this.zoneFlag = needsZone;
		this.routeFlag = needsRoute;

		this.use = use;

		this.fromStation = fromStation;
		this.toStation = toStation;

		this.description = description;
		this.extraInfo = extraInfo;
	}

	public TicketProperties(int type, String n, long wertP1, long wertP2,
							long wertP3, long wertP4, long wertP5, String extraInfo,
							String description) {

		this.type = type;
		this.name = n;
		this.paramType = 5;

		this.setValues(wertP1, wertP2, wertP3, wertP4, wertP5, -1);

		this.description = description;
		this.extraInfo = extraInfo;
	}

	public TicketProperties(int type, String n, long wertP1, long wertP2,
							long wertP3, long wertP4, long wertP5,
							boolean isMulti, int amount, Object dayFlagElement, String extraInfo,
							String description) {

		this.type = type;
		this.name = n;
		this.paramType = 2;

		this.setValues(wertP1, wertP2, -1, wertP3, wertP4, wertP5);

		this.fromToFlag = isMulti ? 1 : 0;
		// The amount is stored in zoneFlag and comes back through needsVFD2.
		this.zoneFlag = amount;

		this.description = description;
		this.extraInfo = extraInfo;
	}

	public TicketProperties(int type, String n, String code, int relation,
							long wertP1, long wertP2, long wertP3, long wertP4, long wertP5,
							String validForDay, String extraInfo, String description) {

		this.type = type;
		this.name = n;
		this.code = code;
		this.paramType = 0;
		this.setValues(-1, wertP1, wertP2, wertP3, wertP4, wertP5);
		// relation goes into the public quantity field, which stays -1 for every other
		// constructor.
		this.quantity = relation;
		// Only this constructor sets vfd; all others leave it empty.
		this.vfd = validForDay;

		this.description = description;
		this.extraInfo = extraInfo;
	}

	public TicketProperties(int type, String n, String code, long wertP1,
							long wertP2, long wertP3, long wertP4, long wertP5,
							String extraInfo, String description) {

		this.type = type;
		this.name = n;
		this.paramType = 3;

		// Type 3 leaves slot 3 as -1, so wertP4 and wertP5 land in slots 4 and 5.
		this.setValues(wertP1, wertP2, wertP3, -1, wertP4, wertP5);

		this.code = code;

		this.description = description;
		this.extraInfo = extraInfo;
	}

	public TicketProperties(int type, String n, boolean needsBool, long wertP1,
							long wertP2, long wertP3, long wertP4, long wertP5,
							String extraInfo, String description) {

		this.type = type;
		this.name = n;
		this.paramType = 4;

		this.setValues(wertP1, wertP2, wertP3, wertP4, -1, wertP5);

		this.fromToFlag = needsBool ? 1 : 0;

		this.description = description;
		this.extraInfo = extraInfo;
	}

	public boolean canBuyMulti2() {
		if (this.paramType != 2)
			AppLog.error("EjcTicketProp", "Falscher Parametertyp in canBuyMulti(): "
					+ this.paramType);

		return (this.fromToFlag == 1);
	}

	/**
	 * As in every accessor ending in 2, a wrong parameter type is only logged and the field is
	 * still returned.
	 */
	public int needsFromTo2() {
		if (this.paramType != 1)
			AppLog.error("EjcTicketProp", "Falscher Parametertyp in needsFromTo(): "
					+ this.paramType);

		return this.fromToFlag;
	}

	public int needsZone2() {
		if (this.paramType != 1)
			AppLog.error("EjcTicketProp", "Falscher Parametertyp in needsZone(): "
					+ this.paramType);

		return this.zoneFlag;
	}

	public int needsRoute2() {
		if (this.paramType != 1)
			AppLog.error("EjcTicketProp", "Falscher Parametertyp in needsRoute(): "
					+ this.paramType);

		return this.routeFlag;
	}

	public int getUse2() {
		if (this.paramType != 1)
			AppLog.error("EjcTicketProp", "Falscher Parametertyp in getUse(): "
					+ this.paramType);

		return this.use;
	}

	/**
	 * Checks whether a boolean flag is set.
	 * <p/>
	 * Only a flag value of {@code 1} counts as set, and only for parameter
	 * type 4.
	 *
	 * @return {@code true} if a flag has been set, {@code false} if not
	 */
	public boolean hasBoolFlagSet() {
		boolean hasFlag = false;

		if (this.paramType == 4) {
			hasFlag = (this.fromToFlag == 1);
		}
		return hasFlag;
	}

	public int needsVFD2() {
		if (this.paramType != 2)
			AppLog.error("EjcTicketProp", "Falscher Parametertyp in needsVFD(): "
					+ this.paramType);

		return this.zoneFlag;
	}

	public String getFromStation() {
		return fromStation;
	}

	public String getToStation() {
		return toStation;
	}

	/**
	 * Indexes 0 to 5 return the stored slot, which is -1 for the constructor's placeholder. Any
	 * other index also returns -1, so -1 alone cannot tell the two cases apart.
	 */
	public long getValueAt(int i) {

		switch (i) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return values[i];
			default:
				return -1;
		}
	}

	private void setValues(long wertP1, long wertP2, long wertP3, long wertP4,
						   long wertP5, long wertP6) {

		this.values = new long[6];

		this.values[0] = wertP1;
		this.values[1] = wertP2;
		this.values[2] = wertP3;
		this.values[3] = wertP4;
		this.values[4] = wertP5;
		this.values[5] = wertP6;
	}

	private String name = "";
	private int type = 0;
	/**
	 * code is set only by the constructors for types 0 and 3, and stays empty otherwise.
	 */
	public String code = "";
	public int quantity = -1;

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the values
	 */
	public long[] getValues() {
		return values;
	}

	public String getValidForDay() {
		return vfd;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getExtraInfo() {
		return extraInfo;
	}

}
