package de.norlalin.htd.android.lib.vba;

import de.norlalin.htd.android.lib.client.dao.BaseDao;

import java.io.Serializable;

/**
 * Struktur für die Konfigurationdaten eines VBA Ziels pro Parameterversion
 *
 */
public class VbaConfig extends BaseDao implements Serializable
{

	/**
	 * Konstruktor
	 * 
	 * @param pv Parameterversion
	 * @param type Mögliche Flags als Bitmaske
	 * @param EF1 Beschriftung des ersten Eingabefelds
	 * @param EF2 Beschriftung des zweiten Eingabefelds
	 * @param RbHst Bezeichnungen für die RadioButtons Reise zu Haltestelle
	 * @param RbAdr Bezeichnungen für die RadioButtons Reise zu Adresse
	 * @param RbPoi Bezeichnungen für die RadioButtons Reise zu Point Of Interest
	 */
	public VbaConfig(int pv, int type, String EF1, String EF2, String RbHst, String RbAdr, String RbPoi)
	{
		super();
		// Values are stored as given; null labels are kept and later returned by the getters
		// unchanged.
		this.pv = pv;
		this.type = type;
		this.ef1 = EF1;
		this.ef2 = EF2;
		this.rbHst = RbHst;
		this.rbAdr = RbAdr;
		this.rbPoi = RbPoi;
	}

	/**
	 * Beschriftung für das erste Eingabefeld
	 */
	public String getEf1()
	{
		return ef1;
	}

	/**
	 * Beschriftung für das zweite Eingabefeld
	 */
	public String getEf2()
	{
		return ef2;
	}

	/**
	 * Bezeichnungen für die RbAdr Gruppe
	 */
	public String getRbAdr()
	{
		return rbAdr;
	}

	/**
	 * Bezeichnungen für die RbHst Gruppe
	 */
	public String getRbHst()
	{
		return rbHst;
	}

	/**
	 * Bezeichnungen für die RbPoi Gruppe
	 */
	public String getRbPoi()
	{
		return rbPoi;
	}

	/**
	 * Parameterversion
	 */
	public int getPv()
	{
		return pv;
	}

	/**
	 * Flag1 des Eintrags.
	 */
	public boolean isFlag1()
	{
		// Each isFlagN tests one bit of type, e.g. type 0x21 makes isFlag1 and isFlag32 true and
		// every other flag false.
		return ((type & 0x0001) == 0x0001);
	}

	public boolean isFlag2()
	{
		return ((type & 0x0002) == 0x0002);
	}

	public boolean isFlag4()
	{
		return ((type & 0x0004) == 0x0004);
	}

	public boolean isFlag8()
	{
		return ((type & 0x0008) == 0x0008);
	}

	/**
	 * Overrides a BaseDao member, so callers holding a BaseDao see this config's bit 0x10.
	 */
	@Override
	public boolean isFlag16()
	{
		return ((type & 0x0010) == 0x0010);
	}

	/**
	 * Flag32 des Eintrags.
	 */
	public boolean isFlag32()
	{
		return ((type & 0x0020) == 0x0020);
	}

	@Override
	public String toString()
	{
		// Prints the raw type mask, not the decoded flags, so log output shows the full bitmask
		// value.
		return "VbaConfig: [pv = " + getPv() + "] [type = "+type+"] [EF1 = " + getEf1() + "]" + " [EF2 = " + getEf2() + "]" + " [RbHst = " + getRbHst() + "]"
		+ " [RbAdr = " + getRbAdr() + "]" + " [RbPoi = " + getRbPoi() + "]";
	}

}
