/*
 * Copies one row of a cursor into seven strings and an int at construction, so later reads need no
 * open cursor. Several getters expose the same column under different names: the name serves as
 * sort key and region, the registration URL as name and base URL, the stored data as info and as
 * JSON.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

/**
 * One row of the table tarife: an organisation (KVP) with its name, tariff version, registration
 * URL, flags and the stored tariff data (xml_data, the VAD JSON).
 */
public class KvpRecord
{
    private int m_Id;
    private String m_Name;
    private String m_Version;
    private String m_RegUrl;
    private String m_External;
    private String m_AssortmentDescr;
    private String m_Data;
    private String m_Lists;

    /**
     * Reads the cursor's current row without moving it; the cursor must be on a row and hold all
     * eight columns, which are looked up by name.
     */
    public KvpRecord (Cursor cursor)
    {
        m_Id              = cursor.getInt( cursor.getColumnIndex( "id_kvp" ) );
        m_Name            = cursor.getString( cursor.getColumnIndex( "name" ) );
        m_Version         = cursor.getString( cursor.getColumnIndex( "ver" ) );
        m_RegUrl          = cursor.getString( cursor.getColumnIndex( "reg_url" ) );
        m_External        = cursor.getString( cursor.getColumnIndex( "is_external" ) );
        m_AssortmentDescr = cursor.getString( cursor.getColumnIndex( "assortmentDescr" ) );
        m_Data            = cursor.getString( cursor.getColumnIndex( "xml_data" ) );
        m_Lists           = cursor.getString( cursor.getColumnIndex( "lists" ) );
    }

    /** The KVP id (id_kvp). */
    public int getId()
    {
        return m_Id;
    }

    /** The organisation's name; lists are sorted by it. */
    public String getSortKey()
    {
        return m_Name;
    }

    /** The organisation's name, shown as its region. */
    public String getRegion()
    {
        return m_Name;
    }

    /** The registration URL (reg_url); util.Ticket2 keeps it as its name. */
    public String getName()
    {
        return m_RegUrl;
    }

    /** The registration URL (reg_url). */
    public String getBaseUrl()
    {
        return m_RegUrl;
    }

    /** The tariff version (ver). */
    public String getCode()
    {
        return m_Version;
    }

    /** The stored tariff data (xml_data). */
    public String getInfo()
    {
        // Unlike getJson, a null column comes back as an empty string here.
        return m_Data == null ? "" : m_Data;
    }

    /** The stored tariff data (xml_data), the VAD JSON text. */
    public String getJson()
    {
        return m_Data;
    }

    /** The '#'-separated lists the organisation is shown in. */
    public String getOptionList()
    {
        return m_Lists;
    }

    public String getDescription()
    {
        // The assortmentDescr column, null when the row holds no value.
        return m_AssortmentDescr;
    }

    /** is_external: "true" or "false". */
    public String getEnabled()
    {
        // Returned as the stored text, not parsed to a boolean.
        return m_External;
    }
}
