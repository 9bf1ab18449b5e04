/*
 * Extends a place with an actual and a planned time, held as Calendar values, and adds them to
 * both XML forms and to toString. Parsing runs the base parser first and then a second pass over
 * the same children that picks out datumZeit and datumZeitSoll. Copies keep the times, but save
 * stores a plain Place2 built from the base fields, so storePoint never receives the times.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.annotation.SuppressLint;
import android.location.Location;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.XmlUtil;

import java.util.Calendar;

import org.w3c.dom.Node;

/**
 * Punkt mit Ist- und Soll-Zeit
 */
@Deprecated
@SuppressLint({"DefaultLocale"})
public class ScheduledPlace extends Place2
{

    @Override
    public Place2 copyWithoutLocation() {
        // Overridden so the copy stays a ScheduledPlace and keeps its times.
        return this.duplicateScheduled();
    }

    public ScheduledPlace()
    {
        super();
    }

    public ScheduledPlace(Place2 place) {
        super(place);
        // A plain place has no times, so both start as null.
        this.actualTime = null;
        this.plannedTime = null;
    }

    public ScheduledPlace(ScheduledPlace scheduledPlace) {
        // Uses the base copy, so the label is carried across.
        super(scheduledPlace);

        this.actualTime = scheduledPlace.getActualTime();
        this.plannedTime = scheduledPlace.getPlannedTime();
    }

    public Calendar getActualTime()
    {
        return this.actualTime;
    }

    public Calendar getPlannedTime()
    {
        return this.plannedTime;
    }

    @Override
    public void save() {
        // Converted first, so storePoint receives a Place2 without the times.
        DbHandler.getInstance(FragmentFactory.getAppContext()).storePoint(this.toPlace());
    }

    @Override
    public String serialize( boolean isWidgetId )
    {
        String xml = super.serialize( isWidgetId );
        // The times are appended after the base elements in the form parseTimes reads; null times
        // are passed straight to formatXmlDate.
        xml += XmlUtil.element( "datumZeit", DateUtil.formatXmlDate( this.actualTime ) );
        xml += XmlUtil.element( "datumZeitSoll", DateUtil.formatXmlDate( this.plannedTime ) );
        return xml;
    }

    @Override
    public void parseXml( Node node )
    {
        super.parseXml( node );
        this.parseTimes( node );
    }

    public ScheduledPlace duplicateScheduled() {
        ScheduledPlace place = new ScheduledPlace(this);
        place.setLocation((Location) null);
        return place;
    }

    @Override
    public void parseServiceXml( Node node )
    {
        super.parseServiceXml( node );
        this.parseTimes( node );
    }

    private void parseTimes( Node node )
    {
        Node pointElement;
        for ( int i = 0; i < node.getChildNodes().getLength(); i++ )
        {
            pointElement = node.getChildNodes().item( i );

            if ( pointElement.getNodeName().compareTo( "datumZeit" ) == 0 )
            {
                // An empty element clears the time to null; elements with other names are ignored
                // in this pass.
                this.actualTime = pointElement.getFirstChild() == null ? null : DateUtil.parseXmlDate( pointElement.getFirstChild().getNodeValue() );
            }
            else if ( pointElement.getNodeName().compareTo( "datumZeitSoll" ) == 0 )
            {
                this.plannedTime = pointElement.getFirstChild() == null ? null : DateUtil.parseXmlDate( pointElement.getFirstChild().getNodeValue() );
            }
        }
    }

    @Override
    public String toString()
    {
        String s = super.toString();
        // Times are shown with formatDateTime, not the XML format that serialize writes.
        s += ", Ist: " + DateUtil.formatDateTime( this.actualTime );
        s += ", Soll: " + DateUtil.formatDateTime( this.plannedTime );
        return s;
    }

    private Place2 toPlace() {
        // Rebuilt through the full constructor, so the icon is derived from the type again and the
        // times are not carried over.
        Place2 place = new Place2(this.getPvNumber(), this.getOrt(), this.getStreet(), this.getRadius(), this.getType(), this.getNr(), this.getNote(), this.getUsage());
        place.setLocation(this.getLocation());
        return place;
    }
}
