/*
 * Represents one document tied to a KVP id. It is built from a short and long name with the
 * current time, from a database cursor row, or from the attributes of an XML element.
 * saveToDatabase and delete pass the object to the DbHandler instance for the application context.
 * delete also removes the local file named by buildFileName.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.client.dao.DocumentRecord;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FileUtil;

import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Document.
 * 
 * 
 */
public class Document extends DocumentRecord
{
	// false when the server offers a newer version of the stored document
	private boolean showOk = true;

	public void setShowOk( boolean showOk )
	{
		this.showOk = showOk;
	}

	/**
	 * The short name becomes the document name and the long name its extension, and the timestamp
	 * is the moment of creation.
	 */
	public Document( int kvpId, String m_shortName, String m_longName )
	{
		this.name = m_shortName;
		this.extension = m_longName;
		this.timestamp = new Date();
		this.kvpId = kvpId;
	}


	public Document( Cursor cursor )
	{
		sequence = cursor.getInt( ( cursor.getColumnIndex( "id" ) ) );
		kvpId = cursor.getInt( ( cursor.getColumnIndex( "kvp" ) ) );
		name = cursor.getString( ( cursor.getColumnIndex( "docname" ) ) );
		extension = cursor.getString( ( cursor.getColumnIndex( "doctype" ) ) );
		// The docdate column holds an XML date string rather than a number, so it goes through the
		// same parser as the XML constructor.
		timestamp = DateUtil.parseXmlDate( cursor.getString( ( cursor.getColumnIndex( "docdate" ) ) ) ).getTime();
	}


	public Document( int kvpId, Node node )
	{
		this.kvpId = kvpId;
		loadFromNode( node );
	}


	public void saveToDatabase()
	{
		DbHandler.getInstance( FragmentFactory.getAppContext() ).insertDocument( this, true );
	}


	public void delete( boolean deleteFromDatabase )
	{
		// With false only the local file is removed; the file is deleted in both cases.
		if( deleteFromDatabase )
		{
			DbHandler.getInstance( FragmentFactory.getAppContext() ).deleteDocument( this );
		}
		FileUtil.deleteFile( FragmentFactory.getAppContext(), buildFileName() );
	}


	public void loadFromNode( Node node )
	{
		NamedNodeMap attr = node.getAttributes();
		name = attr.getNamedItem( "name" ) == null ? "" : attr.getNamedItem( "name" ).getNodeValue();
		extension = attr.getNamedItem( "type" ) == null ? "" : attr.getNamedItem( "type" ).getNodeValue();
		// Name and type fall back to empty strings, but the date attribute is required because its
		// lookup has no null check.
		timestamp = DateUtil.parseXmlDate( attr.getNamedItem( "date" ).getNodeValue() ).getTime();
	}


	public int getKvpId()
	{
		return kvpId;
	}

}
