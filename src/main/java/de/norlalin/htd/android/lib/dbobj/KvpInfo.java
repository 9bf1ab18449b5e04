/*
 * Carries one KVP entry (id, type, display name, description, version and XML data), either built
 * in code or read from a cursor row. It turns the entry into a SQL INSERT for a table the caller
 * names. The cursor constructor and buildInsertSql use the same column names. The id column is
 * only read, never written.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;
import android.database.DatabaseUtils;

import de.norlalin.htd.android.lib.client.dao.DaoBase;

/**
 * KVP info DbObj.
 * 
 *
 */
public class KvpInfo extends DaoBase
{
	private int m_Kvp = 0;
	private int m_typ = 0;
	private String ver = "";
	private String m_xmlData = "";



	/**
	 * KvpInfo Constructor.
	 */
	public KvpInfo( int Id, int typ, String name, String description, String version )
	{
		// -1 marks an entry not read from the database; only the cursor constructor sets a stored
		// id.
		m_Id 			= -1;
		m_Kvp 			= Id;
		m_typ     		= typ;
		m_shortName 	= name;
		m_longName 		= description;
		ver 			= version;
	}

	public KvpInfo( Cursor cursor )
	{
		m_Id 			= cursor.getInt( cursor.getColumnIndex( "id" ) );
		m_Kvp 			= cursor.getInt( cursor.getColumnIndex( "id_kvp" ) );
		m_typ           = cursor.getInt( cursor.getColumnIndex( "typ" ) );
		m_shortName 	= cursor.getString( cursor.getColumnIndex( "disp_name" ) );
		m_longName 		= cursor.getString( cursor.getColumnIndex( "beschreibung" ) );
		ver 			= cursor.getString( cursor.getColumnIndex( "ver" ) );
		m_xmlData 		= cursor.getString( cursor.getColumnIndex( "xml_data" ) );
	}


	/**
	 * Builds the SQL insert statement.
	 * 
	 * @param table Table name.
	 * @return String SQL statement.
	 */
	public String buildInsertSql( String table )
	{
		// Numbers are concatenated as they are. Each text goes through
		// DatabaseUtils.sqlEscapeString, which wraps it in single quotes and doubles inner quotes,
		// so O'Neil becomes 'O''Neil'. Entries built by the first constructor insert '' as XML
		// data.
		return "INSERT INTO "
				+ table
				+ "(id_kvp, typ, disp_name, beschreibung, ver, xml_data) VALUES ("
				+ m_Kvp
				+ ", "
				+ m_typ
				+ ", "
				+ DatabaseUtils.sqlEscapeString( m_shortName )
				+ ","
				+ DatabaseUtils.sqlEscapeString( m_longName )
				+ ","
				+ DatabaseUtils.sqlEscapeString( ver )
				+ ","
				+ DatabaseUtils.sqlEscapeString( m_xmlData )
				+ ")";
	}


	/**
	 * Datenbank-ID.
	 * 
	 * @return int m_Id
	 */
	@Override
	public int getId()
	{
		return m_Id;
	}

	public int getKvpId()
	{
		return m_Kvp;
	}


	public void setKvpId( int kvpId )
	{
		m_Kvp = kvpId;
	}


	public int getType()
	{
		return m_typ;
	}


	public void setType( int type )
	{
		m_typ = type;
	}


	public String getDescription()
	{
		return m_longName;
	}


	public void setDescription( String description )
	{
		this.m_longName = description;
	}

	
	public String getVersion()
	{
		return ver;
	}


	public void setVersion( String version )
	{
		this.ver = version;
	}


	public String getXmlData()
	{
		return m_xmlData;
	}


	public void setXmlData( String xmlData )
	{
		m_xmlData = xmlData;
	}
}
