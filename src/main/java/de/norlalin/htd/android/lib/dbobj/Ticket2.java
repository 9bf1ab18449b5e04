/*
 * Holds one ticket with purchase, validity, price, barcode, user and tariff data, filled from a
 * database cursor row or from an XML element whose children are matched by name. The description
 * carries #-separated key=value blocks. setBeschreibung reads keys 21 and 22 into the two section
 * numbers. buildPauswahl reads keys 03 and 05 and the tariff fields into a serialized
 * TicketSelection with one bit per chosen value, stored as the favorite. The XML constructor
 * builds that favorite last, cursor rows load it from a column, and getFavorit rebuilds it when
 * empty. Dates stay text until isValid or getIssueDateText parse them.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.XmlUtil;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Berechtigung DbObj
 *
 */

public class Ticket2
{

    private int m_Id = 0;
    private int m_Kvp = 0;
    private int m_Pv = 0;
    private String m_TicketID = "";
    private String m_SicherheitsMerkmal = "";
    private String m_Beschreibung = "";
    private String m_FormattedPreis = "";
    private String m_Barcode = "";
    private String m_KaufZeitpunkt = "";
    private String m_GueltigUntil = "";
    private String m_GueltigVon = "";
    private String m_StornoUntil = "";
    private String m_Favorit = "";
    private String m_Tarifinfo = "";
    private String m_Logo = "";
    private String m_Credentials_01 = "";
    private String m_Credentials_02 = "";
    private String m_Credentials_03 = "";
    private String m_KontrolGraphic = "";
    /**
     * Section numbers from description keys 21 and 22; both return to 1 whenever parsing the
     * description fails.
     */
    private int sections[] = new int[]{1, 1};
    private String m_secureImage = "";

    private String m_Status = "";
    /**
     * User, comfort, quality, area and time start at -1; from XML, text that is not a number
     * becomes 0 instead.
     */
    private int m_User = -1;
    private int m_Komfort = -1;
    private int m_Quality = -1;
    private int m_Area = -1;
    private int m_Time = -1;
    private String m_Ident = "";
    private String m_FromValue = "";
    private String m_startZoneId = "";
    private String m_zielZoneId = "";
    private String m_FromHstId = "";
    private int m_NeedFromTo = 0;
    private String m_FromHst = "";
    private String m_Kontrollmedium="";
    private String m_NutzerName="";
    private String m_NutzerBirthDate="";
    private String m_NutzerKMTyp="";
	private String m_external = "";
    
    private String m_StartOrt="";
	private String m_StartHst="";


    /**
     * The favorite comes from its column rather than from buildPauswahl, and the description goes
     * through setBeschreibung so the sections are parsed.
     */
    public Ticket2(Cursor cursor)
    {
        m_Id = cursor.getInt(cursor.getColumnIndex("id"));
        m_Kvp = cursor.getInt(cursor.getColumnIndex("id_kvp"));
        m_Pv = cursor.getInt(cursor.getColumnIndex("id_pv"));
        m_TicketID = cursor.getString(cursor.getColumnIndex("ticketId"));
        m_SicherheitsMerkmal = cursor.getString(cursor.getColumnIndex("sicherheitsMerkmal"));
        setBeschreibung(cursor.getString(cursor.getColumnIndex("beschreibung")));
        m_FormattedPreis = cursor.getString(cursor.getColumnIndex("preis"));
        m_Barcode = cursor.getString(cursor.getColumnIndex("barcode"));
        m_KaufZeitpunkt = cursor.getString(cursor.getColumnIndex("kaufZeitpunkt"));
        m_GueltigVon = cursor.getString(cursor.getColumnIndex("gueltigBeginn"));
        m_GueltigUntil = cursor.getString(cursor.getColumnIndex("gueltigEnde"));
        m_StornoUntil = cursor.getString(cursor.getColumnIndex("stornoEnde"));
        m_Favorit = cursor.getString(cursor.getColumnIndex("favorit"));
        m_Tarifinfo = cursor.getString(cursor.getColumnIndex("tarifinfo"));
        m_Logo = cursor.getString(cursor.getColumnIndex("logo"));
        m_Credentials_01 = cursor.getString(cursor.getColumnIndex("credentials01"));
        m_Credentials_02 = cursor.getString(cursor.getColumnIndex("credentials02"));
        m_Credentials_03 = cursor.getString(cursor.getColumnIndex("credentials03"));
        m_KontrolGraphic = cursor.getString(cursor.getColumnIndex("kontrolGrafik"));
        m_Status = cursor.getString(cursor.getColumnIndex("status"));

        m_User = cursor.getInt(cursor.getColumnIndex("user"));
        m_Area = cursor.getInt(cursor.getColumnIndex("area"));
        m_Time = cursor.getInt(cursor.getColumnIndex("time"));
        m_Ident = cursor.getString(cursor.getColumnIndex("ident"));
        m_FromValue = cursor.getString(cursor.getColumnIndex("fromValue"));

        m_FromHstId = cursor.getString(cursor.getColumnIndex("fromHstId"));
        m_FromHst = cursor.getString(cursor.getColumnIndex("fromHst"));
        m_Kontrollmedium=cursor.getString(cursor.getColumnIndex("kontrollmedium"));


        m_NeedFromTo = cursor.getInt(cursor.getColumnIndex("needFromTo"));
        m_Komfort = cursor.getInt(cursor.getColumnIndex("komfort"));
        m_Quality = cursor.getInt(cursor.getColumnIndex("quality"));
        m_startZoneId=cursor.getString( cursor.getColumnIndex("startZoneId"));
        m_NutzerName=cursor.getString( cursor.getColumnIndex("nutzerName"));
        m_NutzerBirthDate=cursor.getString( cursor.getColumnIndex("nutzerBirthday"));
        m_NutzerKMTyp=cursor.getString( cursor.getColumnIndex("nutzerMedia"));
        m_zielZoneId=cursor.getString( cursor.getColumnIndex("zielZoneId"));
        m_secureImage = cursor.getString(cursor.getColumnIndex("secureImage"));
        this.m_StartOrt=cursor.getString(cursor.getColumnIndex("startOrt"));
		this.m_StartHst=cursor.getString(cursor.getColumnIndex("startHst"));
        setExternal(cursor.getString(cursor.getColumnIndex("external")));
    }


    public Ticket2(Node node)
    {
        // Only direct child elements are matched, by exact name; unmatched elements are ignored,
        // missing ones leave defaults, and a repeated element overwrites the earlier value.
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Node nextNode = nodeList.item(i);
            String nextName = nextNode.getNodeName();

            if (nextName.compareTo("nutzerName") == 0)
            {
                this.m_NutzerName = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("nutzerBirthDate") == 0)
            {
                this.m_NutzerBirthDate = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("nutzerKMTyp") == 0)
            {
                this.m_NutzerKMTyp = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("sicherheitsMerkmal") == 0)
            {
                this.m_SicherheitsMerkmal = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("status") == 0)
            {
                m_Status = XmlUtil.getNodeText(nextNode);
            }

            else if (nextName.compareTo("nutzerTyp") == 0)
            {
                // Unparsable numbers become 0 here. By contrast, sekundaerKvp and pv go through
                // Integer.parseInt and throw NumberFormatException out of the constructor.
                this.m_User = parseIntOrZero(XmlUtil.getNodeText(nextNode));
            }
            else if (nextName.compareTo("komfort") == 0)
            {
                this.m_Komfort = parseIntOrZero(XmlUtil.getNodeText(nextNode));
            }
            else if (nextName.compareTo("qualitaet") == 0)
            {
                this.m_Quality = parseIntOrZero(XmlUtil.getNodeText(nextNode));
            }
            else if (nextName.compareTo("gebietsGueltigkeit") == 0)
            {
                this.m_Area =  parseIntOrZero(XmlUtil.getNodeText(nextNode));
            }
            else if (nextName.compareTo("zeitGueltigkeit") == 0)
            {
                this.m_Time = parseIntOrZero(XmlUtil.getNodeText(nextNode));
            }
            else if (nextName.compareTo("kfzKennzeichen") == 0)
            {
                this.m_Ident = XmlUtil.getNodeText(nextNode);
            }

            else if (nextName.compareTo("additionalInfo") == 0)
            {
                // Only the fromHstId, from and fromHst children of additionalInfo are read.
                NodeList nodeListGradler = nextNode.getChildNodes();
                for (int j = 0; j < nodeListGradler.getLength(); j++)
                {
                    Node nextNodeGradler = nodeListGradler.item(j);

                    if (nextNodeGradler.getNodeName().compareTo("fromHstId") == 0)
                    {
                        this.m_FromHstId = XmlUtil.getNodeText(nextNodeGradler);
                    }
                    else if (nextNodeGradler.getNodeName().compareTo("from") == 0)
                    {
                        // The from element must carry a needFromTo attribute, because getNamedItem
                        // returns null when it is missing and the chained getNodeValue is not
                        // guarded.
                        this.m_NeedFromTo = parseIntOrZero(nextNodeGradler.getAttributes().getNamedItem("needFromTo").getNodeValue());
                        this.m_FromValue = XmlUtil.getNodeText(nextNodeGradler);
                    }

                    else if (nextNodeGradler.getNodeName().compareTo("fromHst") == 0)
                    {
                        this.m_FromHst = XmlUtil.getNodeText(nextNodeGradler);
                    }

                }
            }
            else if(nextName.compareTo("startOrt")==0){
            	this.m_StartOrt=XmlUtil.getNodeText(nextNode);
            }
            else if(nextName.compareTo("startHst")==0){
            	this.m_StartHst=XmlUtil.getNodeText(nextNode);
            }

            else if (nextName.compareTo("startZone") == 0)
            {
                this.m_startZoneId = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("zielZone") == 0)
            {
                this.m_zielZoneId = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("secureImage") == 0)
            {
                this.m_secureImage = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("beschreibung") == 0)
            {
                // Double quotes become spaces and each #CR marker becomes |, so the marker never
                // splits off an extra #-block. For example, Tag "A"#CR becomes Tag  A |.
                setBeschreibung(XmlUtil.getNodeText(nextNode).replaceAll("\"", " ").replaceAll("\"", " ").replaceAll("#CR", "|"));

            }
            else if (nextName.compareTo("formattedPreis") == 0)
            {
                this.m_FormattedPreis = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("barcode") == 0)
            {
                this.m_Barcode = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("kontrollmedium") == 0)
            {
                this.m_Kontrollmedium = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("berechtigungsDate") == 0)
            {
                this.m_KaufZeitpunkt = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("gueltigkeitsBeginn") == 0)
            {
                this.m_GueltigVon = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("gueltigkeitsEnde") == 0)
            {
                this.m_GueltigUntil = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("endeStorno") == 0)
            {
                this.m_StornoUntil = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("ticketID") == 0)
            {
                this.m_TicketID = XmlUtil.getNodeText(nextNode);
            }
            else if (nextName.compareTo("sekundaerKvp") == 0)
            {
                this.m_Kvp = Integer.parseInt(XmlUtil.getNodeText(nextNode));
            }
            else if (nextName.compareTo("pv") == 0)
            {
                this.m_Pv = Integer.parseInt(XmlUtil.getNodeText(nextNode));
            }

            else if (nextName.compareTo("tarifinfo") == 0)
            {
                this.m_Tarifinfo = XmlUtil.getNodeText(nextNode);
                // Each #br# marker becomes a line break.
                m_Tarifinfo = m_Tarifinfo.replace("#br#", "\n");

            }
            else if ("credentials_1".equals(nextName))
            {
                this.setCredentials_01(XmlUtil.getNodeText(nextNode));
            }
            else if ("credentials_2".equals(nextName))
            {
                this.setCredentials_02(XmlUtil.getNodeText(nextNode));
            }
            else if ("credentials_3".equals(nextName))
            {
                this.setCredentials_03(XmlUtil.getNodeText(nextNode));
            }
            else if ("logo".equals(nextName))
            {
                this.setLogo(XmlUtil.getNodeText(nextNode));
            }
            else if ("kontrollGrafik".equals(nextName))
            {
                this.setKontrolGraphic(XmlUtil.getNodeText(nextNode));
            }
            else if ("is_External".equals(nextName))
            {
                this.setExternal(XmlUtil.getNodeText(nextNode));
            }

        }
        // Built after the loop so that every field the favorite reads is already set.
        m_Favorit = buildPauswahl();
    }

    /**
     * Any exception, including one from a null value, yields 0: "12a" gives 0 and "12" gives 12.
     */
    private int parseIntOrZero(String value)
    {
        int result = 0;
        try
        {
            result = Integer.parseInt(value);
        } catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Maps a 1-based value to a one-bit mask: 1 gives 1 and 3 gives 4. Java masks the shift
     * distance to five bits, so 0 gives 1<<31 (Integer.MIN_VALUE) and -1 gives 1<<30.
     */
    private int toBit(int v)
    {
        return 1 << (v - 1);
    }


    public String buildPauswahl()
    {
        String result = "";
        try
        {
            // Favorites are built only for tickets of the KVP held in Counters.kvpId; any other
            // ticket gets an empty string.
            if (Counters.kvpId == m_Kvp)
            {
                de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection ts = new de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection();
                HashSet<Integer> availableOptions = new HashSet<Integer>();

                KvpConfig2 kvpConfig = KvpConfig2.getExistingInstance();

                // Slot 0 is always flagged but never added to availableOptions. Its filter gets
                // the bit for the 1-based position of the config item whose quantity equals m_Pv,
                // with the last match winning. With no match or no config the filter is left
                // untouched.
                ts.setFlags[0] = true;
                if (kvpConfig != null)
                {
                    for (int i = 0; i < kvpConfig.getItemCount(0); i++)
                    {
                        int kvpId = kvpConfig.getItem(0, i).quantity;
                        if (m_Pv == kvpId)
                        {
                            ts.filterValues[0] = toBit(i + 1);
                        }
                    }
                }

                ts.filterValues[1] = toBit(m_Area);
                availableOptions.add(1);
                ts.setFlags[1] = true;

                ts.filterValues[2] = toBit(m_Time);
                availableOptions.add(2);
                ts.setFlags[2] = true;

                ts.filterValues[3] = toBit(m_User);

                // optionCounts is indexed by m_User - 1. A user value of 0 or -1 therefore gives a
                // negative index, which lands in the catch and returns an empty favorite.
                ts.optionCounts[m_User - 1] = 1;
                availableOptions.add(3);
                ts.setFlags[3] = true;

                ts.filterValues[4] = toBit(m_Komfort);
                availableOptions.add(4);
                ts.setFlags[4] = true;

                ts.filterValues[5] = toBit(m_Quality);
                availableOptions.add(5);
                ts.setFlags[5] = true;
                // Text slot 10 is used only when an ident is present.
                if (!m_Ident.equals(""))
                {
                    availableOptions.add(10);
                    ts.valueTexts[10] = m_Ident;
                    ts.setFlags[10] = true;
                }

                HashMap<String, String> map = new HashMap<String, String>();
                // Starts at 1 because the part before the first # is not a key. Each later block
                // splits at = into key and value. A block with no = or with more than one = keeps
                // only its key with an empty value. For example, Text#03=Zone 1#05=Ab=X gives 03 →
                // Zone 1 and 05 → empty.
                for (int i = 1, records = m_Beschreibung.split("#").length; i < records; i++)
                {
                    String[] obj = m_Beschreibung.split("#")[i].split("=");
                    if (obj.length != 2)
                    {
                        obj = new String[]{obj[0], ""};
                    }
                    map.put(obj[0], obj[1]);

                }

                // Only reached when a start zone is set, so the splits below use it as the
                // separator; "05" then feeds ts.fromHst and "03" feeds text 9 with the whole value
                // or its remainder.
                if (!StringUtils.isBlank(m_startZoneId))
                {
                	// String.split treats the zone id as a regular expression, and only the piece
                	// after the first match is kept. For example, zone 100 with the 05 value Ring
                	// 100 Hbf gives fromHst " Hbf#100".
                	if(null!=map.get("05")){
                		String[] fromHst = map.get("05").split(m_startZoneId);
                		if (fromHst.length > 1)
                		{
                			ts.fromHst = fromHst[1] + "#" + m_startZoneId;
                		}
                	}
                	if(null!=map.get("03")){
	                    // The separator includes the trailing space. Zone 100 with the 03 value
	                    // 100 Altstadt gives text 9 Altstadt; without a match the whole value is
	                    // used.
	                    String[] range = map.get("03").split(m_startZoneId + " ");
	    
	                    if (range.length > 1)
	                    {
	                        ts.valueTexts[9] = range[1];
	                    }
	                    else
	                    {
	                        ts.valueTexts[9] = map.get("03");
	                    }
                    }
                }
                else
                {
                    // With a blank start zone, text 9 takes that blank value and fromHst gets #
                    // plus it appended to its current value.
                    ts.valueTexts[9] = m_startZoneId;                    
                    ts.fromHst = ts.fromHst + "#"+m_startZoneId;
                }
                // A start point is set only when a stop id exists. An empty from value falls back
                // to the start place, and text 7 joins place and stop with #, as in Mainz#Hbf.
                if (!m_FromHstId.equals(""))
                {
                	if(m_FromValue.equals("")){
                		m_FromValue  =m_StartOrt;
                	}
                    Place2 p = new Place2();
                    p.setExtId(m_FromHstId);
                    p.setOrt(m_FromValue);
                    p.setStreet(m_FromHst);
                    ts.fromMode=m_NeedFromTo;
                    ts.setFromPoint( p);
                    ts.valueTexts[7] = m_FromValue+ "#" + m_FromHst;
                    ts.setFlags[7] = true;
                    availableOptions.add(7);
                }
                // Options 6 and 9 are always selected. The array order follows HashSet iteration,
                // not the order of the add calls.
                availableOptions.add(6);
                availableOptions.add(9);
                int options[] = new int[availableOptions.size()];
                int index = 0;
                for (Iterator<Integer> it = availableOptions.iterator(); it.hasNext(); )
                {
                    Integer option = it.next();
                    options[index++] = option;
                }
                ts.setSelectedIds(options);
                result = ts.serialize();
            }
        } catch (Exception e)
        {
            // Any failure along the way, such as a null description or a bad index, yields an
            // empty favorite.
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    /**
     * TicketID.
     *
     * @return String
     */
    public String getTicketId()
    {
        return m_TicketID;
    }

    /**
     * Sicherheitsmerkmal.
     *
     * @return String
     */
    public String getSicherheitsMerkmal()
    {
        return m_SicherheitsMerkmal;
    }

    /**
     * Beschreibung.
     *
     * @return String
     */
    public String getBeschreibung()
    {
        return m_Beschreibung;
    }

    public void setBeschreibung(String value)
    {
        // Sections are parsed before the value is stored; a null value resets them to 1 and 1
        // through the catch in parseSections.
        parseSections(value);
        m_Beschreibung = value;
    }

    /**
     * formattierter Preis.
     *
     * @return String
     */
    public String getPreis()
    {
        return m_FormattedPreis;
    }

    /**
     * Barcode.
     *
     * @return String
     */
    public String getBarcode()
    {
        return m_Barcode;
    }

    /**
     * Kaufzeitpunkt.
     *
     * @return String
     */
    public String getKaufZeitpunkt()
    {
        // A missing purchase time is replaced by the validity start and kept, so later calls and
        // toString show that value too.
        if ((this.m_KaufZeitpunkt == null) || (this.m_KaufZeitpunkt.length() == 0))
        {
            this.m_KaufZeitpunkt = this.m_GueltigVon;
        }
        return m_KaufZeitpunkt;
    }

    /**
     * Gültig ab.
     *
     * @return String
     */
    public String getGueltigBeginn()
    {
        return m_GueltigVon;
    }

    /**
     * Gueltig until.
     *
     * @return String
     */
    public String getGueltigEnde()
    {
        return m_GueltigUntil;
    }

    /**
     * Storno until.
     *
     * @return String
     */
    public String getStornoEnde()
    {
        return m_StornoUntil;
    }

    /**
     * Favorit.
     *
     * @return String
     */
    public String getFavorit()
    {
        // An empty favorite is rebuilt and cached. For a ticket of another KVP the result stays
        // empty, so it is rebuilt on every call.
        if ((this.m_Favorit == null) || (this.m_Favorit.length() == 0))
        {
            de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection ts = new de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection();
            this.m_Favorit = buildPauswahl();
        }
        return m_Favorit;
    }

    public void setFavorit(String value)
    {
        m_Favorit = value;
    }

    /**
     * Database record id.
     *
     * @return int m_Id
     */
    public int getId()
    {
        return m_Id;
    }

    /**
     * Sekundaer-KVP-ID.
     *
     * @return int m_kvp
     */
    public int getKvpId()
    {
        return m_Kvp;
    }

    /**
     * PV-ID.
     *
     * @return int m_Pv
     */
    public int getPvId()
    {
        return m_Pv;
    }

    /**
     * Tarifier-Hinweis.
     *
     * @return String
     */
    public String getTarifInfo()
    {
        return m_Tarifinfo;
    }

    /**
     * Parse the section information from beschreibung.
     */
    private void parseSections(String beschreibung)
    {
        // X#21=3#22=2 gives sections 3 and 2, and a later block with the same key overwrites an
        // earlier one. A block such as 21= with no number throws. The catch then resets both
        // sections to 1, discarding any value already parsed.
        try
        {
            String[] blocks = beschreibung.split("#");
            for (String block : blocks)
            {
                if (block.startsWith("21="))
                {
                    String[] data = block.split("=");
                    sections[0] = Integer.parseInt(data[1]);
                }
                if (block.startsWith("22="))
                {
                    String[] data = block.split("=");
                    sections[1] = Integer.parseInt(data[1]);
                }
            }
        } catch (Exception e)
        {
            sections = new int[]{1, 1};
        }
    }

    public int getSection2()
    {
        return sections[1];
    }

    public int getSection1()
    {
        return sections[0];
    }

    public String getCredentials01()
    {
        return m_Credentials_01;
    }

    private void setCredentials_01(String m_Credentials_01)
    {
        this.m_Credentials_01 = m_Credentials_01;
    }

    /**
     * Logo.
     *
     * @return String
     */
    public String getLogo()
    {
        return m_Logo;
    }

    private void setLogo(String m_Logo)
    {
        this.m_Logo = m_Logo;
    }

    public String getCredentials02()
    {
        return m_Credentials_02;
    }

    private void setCredentials_02(String m_Credentials_02)
    {
        this.m_Credentials_02 = m_Credentials_02;
    }

    public String getCredentials03()
    {
        return m_Credentials_03;
    }

    private void setCredentials_03(String m_Credentials_03)
    {
        this.m_Credentials_03 = m_Credentials_03;
    }

    public String getKontrolGrafik()
    {
        return m_KontrolGraphic;
    }

    private void setKontrolGraphic(String m_KontrolGraphic)
    {
        this.m_KontrolGraphic = m_KontrolGraphic;
    }
    
    public String getExternal()
    {
        return m_external;
    }

    public void setExternal(String m_external)
    {       
        this.m_external = m_external;
    }


	/**
	 * A ticket the server listed as invalid ("ungueltig") has its barcode cleared; it can't be
	 * shown any more.
	 */
	public boolean isBlocked() {
		return m_Barcode == null || m_Barcode.length() == 0;
	}

	public String getStatus() {
		return m_Status;

	}
	
	public void setStatus(String status){
		this.m_Status = status;
	}
	
	public int getUser() {
		return m_User;
	}

	public int getArea() {
		return m_Area;
	}

	public int getTime() {
		return m_Time;
	}

	public int getKomfort() {
		return m_Komfort;
	}

	public int getQuality() {
		return m_Quality;
	}


	public String getStartZoneId()
	{
		return m_startZoneId;
	}


	public String getZielZoneId()
	{
		return m_zielZoneId;
	}


	public boolean isExternal()
	{
		// Only the exact, case-sensitive text true counts.
		return ("true".equals(m_external));
	}
	
	public String getSecureImage(){
		return m_secureImage;
	}
	
	@Override
	public String toString()
	{
		// The purchase time shown is the raw field, so the validity-start fallback appears only
		// after getKaufZeitpunkt has run.
		return "Berechtigung [m_Id=" + m_Id + ", m_Kvp=" + m_Kvp + ", m_Pv=" + m_Pv + ", m_TicketID=" + m_TicketID
				+ ", m_SicherheitsMerkmal=" + m_SicherheitsMerkmal + ", m_Beschreibung=" + m_Beschreibung
				+ ", m_FormattedPreis=" + m_FormattedPreis + ", m_Barcode=" + m_Barcode + ", m_Kaufzeitpunkt="
				+ m_KaufZeitpunkt + ", m_GueltigkeitsBeginn=" + m_GueltigVon + ", m_GueltigkeitsEnde=" + m_GueltigUntil
				+ ", m_EndeStorno=" + m_StornoUntil + ", m_Favorit=" + m_Favorit + ", m_TarifHinweis="
				+ m_Tarifinfo + ", secureImage=" + m_secureImage + ", m_Abschnitte=" + Arrays.toString(sections) + "]";
	}


	/**
     * Tests whether the ticket has values for SecKvpNo or Description.
     *
     * @return true, when SecKvpId AND Description not given.
     */
    public boolean isBlank()
    {
        return m_Kvp == 0 && m_Beschreibung.equals("");
    }


    /**
     * Tests, whether this ticket is in the same group (same KVP, time and area).
     */

    public boolean isSameGroup( Ticket2 b)
    {
       // b must not be null.
       return b.getKvpId()==getKvpId() && b.getTime()==getTime() && b.getArea()==getArea();
    }

	public String getIdent() {
		return this.m_Ident;
	}

	public String getFromHstId() {
		return m_FromHstId;
	}



	public int getNeedFromTo() {
		return m_NeedFromTo;
	}

	public String getFromHst() {
		return m_FromHst;
	}

	public String getFromValue() {
		return m_FromValue;
	}

	/**
	 * Kontrollmedium.
	 */
	public String getKontrollmedium()
	{
		return m_Kontrollmedium;
	}

	/**
	 * Tells if the Kontrollmedium is a local one.
	 *
	 * @return True, if the Kontrollmedium starts with "L".
	 */
	public boolean isLocalMedium()
	{
		return !StringUtils.isBlank(getKontrollmedium()) && getKontrollmedium().startsWith("L");
	}


	/**
	 * User info: permit owner.
	 */
	public String getNutzerName()
	{
		return m_NutzerName;
	}

	/**
	 * User info: birthday.
	 */
	public String getNutzerBirthday()
	{
		return m_NutzerBirthDate;
	}

	/**
	 * User info: Control media type.
	 */
	public String getNutzerMedia()
	{
		// Every occurrence of either label is removed, not only a leading one. Ausweis: Pass gives
		// Pass, and a blank value gives an empty string.
		return (StringUtils.isNotBlank(m_NutzerKMTyp)?m_NutzerKMTyp.replace("Ausweis: ","").replace("Control media: ", ""):"");
	}

	/**
	 * Tells if the ticket is valid by date regulations when getGueltigEnde is set.
	 */
	public boolean isValid(){
		boolean bRet = true;
		// A blank end date counts as valid. Otherwise the ticket is valid only while the current
		// time is strictly before the parsed end.
		if(StringUtils.isNotBlank(m_GueltigUntil)){
			Calendar validTo =  DateUtil.parseXmlDate(m_GueltigUntil);
			bRet = Calendar.getInstance().before(validTo);
		}
		return bRet;
	}

	/**
	 * Returns a nicely formatted date text which contains the issue date.
	 * @return A text like "Ausgestellt am dd.MM.yyyy um HH:mm Uhr"
	 */
	public String getIssueDateText() {
		// A blank purchase time reaches the date parser unchanged; getKaufZeitpunkt's fallback is
		// not applied here.
		Calendar issueCal = DateUtil.parseXmlDate(m_KaufZeitpunkt);
		// Uses the device's default locale; the quoted words are literal text around the day,
		// month, year, hour and minute.
		return new SimpleDateFormat("'Ausgestellt am' dd.MM.yyyy 'um' HH:mm 'Uhr'", Locale.getDefault())
				.format(issueCal.getTime());
	}
}
