/*
 * Models a titled text message with a timestamp and a read flag. It is built from a cursor row,
 * from given values, or from the title and text children of an XML element. setEnabled carries the
 * read state and is overridden to write the record through DbHandler.updateMitteilung. As a result
 * every constructor except the empty one also updates the database while loading.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.dao.TimedRecord;
import de.norlalin.htd.android.lib.database.DbHandler;

import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Message
 *
 */
public class Message extends TimedRecord
{

    private int iconRes = R.drawable.ic_post;


    public Message()
    {
    }


    public Message( Cursor cursor )
    {
        serial = cursor.getInt( cursor.getColumnIndex( "id" ) );
        name = cursor.getString( cursor.getColumnIndex( "title" ) );
        description = cursor.getString( cursor.getColumnIndex( "msg" ) );
        // mdate holds epoch milliseconds.
        timestamp = new Date( cursor.getLong( cursor.getColumnIndex( "mdate" ) ) );
        // Only a gelesen value of 1 counts as read, and this call also writes the row back.
        setEnabled( cursor.getInt( cursor.getColumnIndex( "gelesen" ) ) == 1 );
    }


    public Message( String title, String text, boolean read )
    {
        name = title;
        description = text;
        timestamp = new Date();
        setEnabled( read );
    }


    public Message( Node node )
    {
        loadFromNode( node );
    }


    @Override
    public void setEnabled( boolean read )
    {
        // The parent state is set first so that the update stores the new value.
        super.setEnabled( read );
        // Persist the changed read state.
        DbHandler.getInstance(FragmentFactory.getAppContext()).updateMitteilung( this );
    }


    public void loadFromNode( Node node )
    {
        NodeList nodeList = node.getChildNodes();
        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            Node nextNode = nodeList.item( i );
            if( nextNode.getNodeName().compareTo( "title" ) == 0 )
            {
                // Each title or text element needs a child node, since getFirstChild is not
                // checked; a repeated element keeps its last value.
                name = nextNode.getFirstChild().getNodeValue();
            }
            else if( nextNode.getNodeName().compareTo( "text" ) == 0 )
            {
                description = nextNode.getFirstChild().getNodeValue();
            }
        }
        // Parsed messages get the parse time and start unread, which setEnabled then persists.
        timestamp = new Date();
        setEnabled( false );
    }


    public int getIconRes()
    {
        return iconRes;
    }
}
