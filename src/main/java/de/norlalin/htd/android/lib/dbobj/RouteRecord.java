/*
 * Holds a route stored for a KVP as a type plus XML text, taken from values or a cursor row.
 * getSegments parses that XML on each call into a start and a destination Place2. As a side effect
 * it sets arrivalFirst from the ankunft element. isArrivalFirst therefore reflects the last
 * ankunft value read, and is true before any.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.util.XmlUtil;

import org.w3c.dom.Node;

public class RouteRecord
{
    private int m_Id = 0;
    private int m_Kvp = 0;
    private int m_Type = 0;
    private String m_XmlData = "";
    private boolean arrivalFirst = true;


    public RouteRecord (int kvpId, int type, String xmlData)
    {
        m_Kvp      = kvpId;
        m_Type     = type;
        m_XmlData  = xmlData;
    }

    public RouteRecord (Cursor cursor)
    {
        m_Id       = cursor.getInt( cursor.getColumnIndex( "id" ) );
        m_Kvp      = cursor.getInt( cursor.getColumnIndex( "id_kvp" ) );
        m_Type     = cursor.getInt( cursor.getColumnIndex( "typ" ) );
        m_XmlData  = cursor.getString( cursor.getColumnIndex( "xml_data" ) );
    }

    public int getType()
    {
        return m_Type;
    }

    public int getKvpId()
    {
        return m_Kvp;
    }


    public String getXmlData()
    {
        return m_XmlData;
    }


    public Place2 [] getSegments()
    {
        // Stays null when the XML text does not parse into a node.
        Place2 [] result = null;


        Node node = XmlUtil.parse( m_XmlData );
        if( node != null )
        {
            // Both places are created up front, so a missing start or ziel element yields an empty
            // default Place2 rather than null.
            result = new Place2[2];
            result[0] = new Place2();
            result[1] = new Place2();

            for( int i = 0; i < node.getChildNodes().getLength(); i++ )
            {
                Node child = node.getChildNodes().item( i );
                if( child.getNodeName().compareTo( "start" ) == 0 )
                {
                    result[0].parseXml( child );
                }
                else if( child.getNodeName().compareTo( "ziel" ) == 0 )
                {
                    result[1].parseXml( child );
                }
                else if( child.getNodeName().compareTo( "ankunft" ) == 0 )
                {
                    // Boolean.parseBoolean gives true only for the text true in any letter case;
                    // surrounding spaces, as in " true", give false.
                    arrivalFirst = Boolean.parseBoolean( child.getTextContent() );
                }
            }
        }

        return result;
    }

    public boolean isArrivalFirst()
    {
        return arrivalFirst;
    }
}
