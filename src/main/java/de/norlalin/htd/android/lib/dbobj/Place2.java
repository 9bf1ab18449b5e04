/*
 * Holds one stored place (city, point text, type code, number, external id, usage and optional
 * coordinates) and converts it between a database Cursor row, a flat XML form written by serialize
 * and read back by parseXml, and a separate service XML form read by parseServiceXml. The type
 * code drives both the icon chosen by iconForType and the isOrtType test. Copies come from the
 * copy constructor, from copyWithoutLocation built on it, or from duplicate through a shallow
 * clone. equals and hashCode use only the PV number, type, city and point text, so entries that
 * differ only in number, external id or location compare equal.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.dao.LocationRecord;
import de.norlalin.htd.android.lib.client.dao.PointUsage;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.ObjectUtil;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.XmlUtil;

import lombok.SneakyThrows;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Hilfsklasse Place zum Speichern von Ort/Punkt Einträgen
 */
@SuppressLint({"DefaultLocale"})
public class Place2 extends LocationRecord implements Cloneable
{

    // Read from the id_pv column and written as the pv XML element; it stays 0 until set, and
    // parseXml falls back to 0 when that element is not an integer.
    private int pvNumber = 0;

    // Cached icon resource; getIconRes recomputes it from the type on every call, so this initial
    // value is only a default.
    private int iconRes = R.drawable.fz_typ_00;

    // Read from the usage column; the current-position constructor sets 2.
    private int usage = 0;

    public Place2()
    {
        super();
    }

    public Place2( int pvNumber, String ort, String name, long id, int type, String nr, String extId, int usage )
    {
        // The superclass receives POINT_USAGE_UNKNOWN, while the usage argument is kept in this
        // class's own field through setUsage; the icon follows the type, e.g. type 4 gives
        // ic_haltestelle.
        super( ort, name, null, id, type, nr, extId, PointUsage.POINT_USAGE_UNKNOWN );
        setUsage( usage );
        this.pvNumber = pvNumber;
        this.iconRes = iconForType( type );
    }

    /**
     * Konstruktor mit Uebergabe des Cursor
     */
    public Place2( Cursor cursor )
    {
        // Columns are looked up by name, so the cursor must be positioned on a row that has id,
        // id_pv, ort, point, ptyp, extid, nr and usage; the id column is stored in radius.
        this.radius = cursor.getLong( cursor.getColumnIndex( "id" ) );
        this.pvNumber = cursor.getInt( cursor.getColumnIndex( "id_pv" ) );
        this.city = cursor.getString( cursor.getColumnIndex( "ort" ) );
        this.street = cursor.getString( cursor.getColumnIndex( "point" ) );
        this.kind = cursor.getInt( cursor.getColumnIndex( "ptyp" ) );
        this.note = cursor.getString( cursor.getColumnIndex( "extid" ) );
        this.code = cursor.getString( cursor.getColumnIndex( "nr" ) );
        // Assigned only after kind is read, because the icon is derived from it.
        this.iconRes = iconForType( this.kind );
        this.usage = cursor.getInt( cursor.getColumnIndex( "usage" ) );
    }

    /**
     * Konstruktor für die aktuelle Position.
     */
    public Place2( Location loc, int pvNumber )
    {
        // Type 3 marks the current position, which isOrtType tests; the point text comes from the
        // aktueller_Ort string resource, and city and number are empty.
        this.location = loc;
        this.pvNumber = pvNumber;
        this.city = "";
        this.street = FragmentFactory.getAppContext().getString( R.string.aktueller_Ort );
        this.kind = 3;
        this.iconRes = R.drawable.ic_koordinaten;
        this.code = "";
        this.usage = 2;
    }

    // Field-by-field copy through the getters; the icon is taken through getIconRes and so is
    // recomputed from the source's type, and the label is copied even though equals ignores it.
    public Place2(Place2 otherPlace2) {
        this.pvNumber = otherPlace2.getPvNumber();
        this.city = otherPlace2.getOrt();
        this.street = otherPlace2.getStreet();
        this.kind = otherPlace2.getType();
        this.radius = otherPlace2.getRadius();
        this.iconRes = otherPlace2.getIconRes();
        this.code = otherPlace2.getNr();
        this.note = otherPlace2.getNote();
        this.usage = otherPlace2.getUsage();
        this.location = otherPlace2.getLocation();
        this.label = otherPlace2.getLabel();
    }

    public int getPvNumber()
    {
        return this.pvNumber;
    }

    public void setPvNumber( int pvNumber )
    {
        this.pvNumber = pvNumber;
    }

    public void setExtId( String extId )
    {
        this.note = extId;
    }

    public int getIconRes()
    {
        // Recomputed from kind on every call, so the result follows any setType or parse that
        // changed the type; an unknown type yields 0.
        this.iconRes = iconForType( this.kind );
        return this.iconRes;
    }

    /**
     * Liefert das Symbol in Abhaenigkeit des Objekttyps.
     *
     * @param type Objekttyp
     *
     * @return Symbol, 0 bei unbekanntem Typ
     */
    public static int iconForType( int type )
    {
        // Codes 1, 2 and 4 are the ones typeFromName and parseServiceXml assign, and 3 is the
        // current-position type.
        switch ( type )
        {
        case 4:
            return R.drawable.ic_haltestelle;
        case 1:
            return R.drawable.ic_adresse;
        case 2:
            return R.drawable.ic_poi;
        case 0:
            return R.drawable.ic_eintrag;
        case 5:
            return R.drawable.ic_ort;
        case 3:
            return R.drawable.ic_orten;
        case 6:
            return R.drawable.ic_any;
        default:
            return 0;
        }
    }

    public static int typeFromName( String name )
    {
        // Matching is by prefix, case-sensitive and checked in order; any other name, e.g.
        // "Haltestelle" with a capital H, falls back to 0.
        int type = 0;
        if ( name.startsWith( "haltestelle" ) || name.startsWith( "hst" ) )
        {
            type = 4;
        }
        else if ( name.startsWith( "adresse" ) )
        {
            type = 1;
        }
        else if ( name.startsWith( "poi" ) )
        {
            type = 2;
        }
        return type;
    }

    public void save()
    {
        // Stores this object through the DbHandler instance obtained from the application context.
        DbHandler.getInstance( FragmentFactory.getAppContext() ).storePoint( this );
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        Place2 that = ( Place2 )obj;
        // The primitive fields are checked first; number, external id, location and label take no
        // part in equality.
        if ( this.pvNumber != that.getPvNumber() )
        {
            return false;
        }
        if ( this.kind != that.getType() )
        {
            return false;
        }
        // city and street are compared null-safely.
        if ( !TextUtils.equals( this.city, that.getOrt() ) )
        {
            return false;
        }

        if ( !TextUtils.equals( this.street, that.getStreet() ) )
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Null and empty strings both hash to 0, which keeps the hash consistent with equals,
        // since equal objects have matching city and point text.
        return ObjectUtil.hashObjects( Integer.hashCode( this.pvNumber ), Integer.hashCode( this.kind ), StringUtils.isEmpty( this.city ) ? 0 : this.city.hashCode(),
                                       StringUtils.isEmpty( this.street ) ? 0 : this.street.hashCode() );
    }

    public String serialize( boolean isWidgetId )
    {
        // Builds sibling elements without an enclosing root, in the order ort, point, typ,
        // optional id, pv, nr, optional loc; parseXml matches them by name, so their order does
        // not matter there.
        String xml = "";
        xml += XmlUtil.element( "ort", this.city );
        xml += XmlUtil.element( "point", this.street );

        xml += XmlUtil.element( "typ", "" + this.kind );

        // id is written only for a non-empty external id, so a later parseXml leaves the note
        // unchanged when the element is absent.
        if ( this.note != null && this.note.length() > 0 )
        {
            xml += XmlUtil.element( "id", "" + this.note );
        }

        xml += XmlUtil.element( "pv", "" + this.pvNumber );

        xml += XmlUtil.element( "nr", this.code );

        // Coordinates are nested in loc as long, lat and alt, the same names parseXml reads back.
        if ( this.location != null )
        {
            String locXml = "";
            locXml += XmlUtil.element( "long", "" + this.location.getLongitude() );
            locXml += XmlUtil.element( "lat", "" + this.location.getLatitude() );
            locXml += XmlUtil.element( "alt", "" + this.location.getAltitude() );
            xml += XmlUtil.element( "loc", locXml );
        }

        return xml;
    }

    public void parseXml( Node node )
    {

        // Fields with no matching child element keep their current values and unknown elements are
        // skipped; text elements without a child become empty strings.
        NodeList pointList = node.getChildNodes();
        for ( int i = 0; i < pointList.getLength(); i++ )
        {
            Node pointElement = pointList.item( i );

            if ( pointElement.getNodeName().compareTo( "ort" ) == 0 )
            {
                this.city = pointElement.getFirstChild() == null ? "" : pointElement.getFirstChild().getNodeValue();
            }
            else if ( pointElement.getNodeName().compareTo( "point" ) == 0 )
            {
                this.street = pointElement.getFirstChild() == null ? "" : pointElement.getFirstChild().getNodeValue();
            }
            else if ( pointElement.getNodeName().compareTo( "nr" ) == 0 )
            {
                this.code = pointElement.getFirstChild() == null ? "" : pointElement.getFirstChild().getNodeValue();
            }
            else if ( pointElement.getNodeName().compareTo( "id" ) == 0 )
            {
                this.note = pointElement.getFirstChild() == null ? "" : pointElement.getFirstChild().getNodeValue();
            }
            else if ( pointElement.getNodeName().compareTo( "typ" ) == 0 )
            {
                // Non-numeric text resets the type to 0; for example, typ "4x" gives 0.
                try
                {
                    this.kind = Integer.parseInt( pointElement.getFirstChild().getNodeValue() );
                }
                catch ( NumberFormatException exception )
                {
                    this.kind = 0;
                }
            }
            else if ( pointElement.getNodeName().compareTo( "pv" ) == 0 )
            {
                try
                {
                    this.pvNumber = Integer.parseInt( pointElement.getFirstChild().getNodeValue() );
                }
                catch ( NumberFormatException exception )
                {
                    this.pvNumber = 0;
                }
            }
            else if ( pointElement.getNodeName().compareTo( "loc" ) == 0 )
            {
                // A new Location with provider favorit replaces any existing one; a loc element
                // with no coordinate children leaves its default coordinates.
                this.location = new Location( "favorit" );
                Node locationNode;
                try
                {
                    for ( int j = 0; j < pointElement.getChildNodes().getLength(); j++ )
                    {
                        locationNode = pointElement.getChildNodes().item( j );
                        if ( locationNode.getNodeName().compareTo( "long" ) == 0 )
                        {
                            this.location.setLongitude( Double.parseDouble( locationNode.getFirstChild().getNodeValue() ) );
                        }
                        else if ( locationNode.getNodeName().compareTo( "lat" ) == 0 )
                        {
                            this.location.setLatitude( Double.parseDouble( locationNode.getFirstChild().getNodeValue() ) );
                        }
                        else if ( locationNode.getNodeName().compareTo( "alt" ) == 0 )
                        {
                            this.location.setAltitude( Double.parseDouble( locationNode.getFirstChild().getNodeValue() ) );
                        }
                    }
                }
                catch ( Exception e )
                {
                    // Any failure while reading coordinates, such as non-numeric text, discards
                    // the whole location rather than keeping partial values.
                    this.location = null;
                }
            }
        }
    }

    public void setNr( String nr )
    {
        this.code = nr;
    }

    public String getNr()
    {
        return this.code;
    }

    public Place2 copyWithoutLocation()
    {
        // Built on the copy constructor, so a subclass must override this to keep its own type and
        // fields, as ScheduledPlace does.
        Place2 place = new Place2( this );
        place.setLocation( ( Location )null );
        return place;
    }

    /**
     * Auslesen des XML Nodes und anschließende Zuweisung zu den Strukturelementen
     *
     * @param node Der Node
     */
    public void parseServiceXml( Node node )
    {
        // Each child is tested by name suffix for a text value and then separately for a type
        // keyword, so one element such as haltestelleText sets both the point text and type 4;
        // when several children name a type, the last one wins.
        for ( int i = 0; i < node.getChildNodes().getLength(); i++ )
        {
            Node pointElement = node.getChildNodes().item( i );

            if ( pointElement.getNodeName().endsWith( "Text" ) )
            {
                this.street = pointElement.getChildNodes().item( 0 ).getNodeValue();
            }
            else if ( pointElement.getNodeName().endsWith( "Id" ) )
            {
                this.note = pointElement.getChildNodes().item( 0 ).getNodeValue();
            }
            else if ( pointElement.getNodeName().compareTo( "nr" ) == 0 )
            {

                // The number is taken from the first child's own first child, meaning text nested
                // one element deeper; an nr element without children gives an empty string.
                this.code = pointElement.getChildNodes().getLength() == 0 ? "" : pointElement.getChildNodes().item( 0 ).getFirstChild().getNodeValue();
            }

            // Lowercasing makes the keyword match case-insensitive, e.g. PoiText contains poi and
            // sets type 2; the class-level SuppressLint covers the default-locale toLowerCase.
            if ( pointElement.getNodeName().toLowerCase().contains( "haltestelle" ) )
            {
                this.kind = 4;
            }
            else if ( pointElement.getNodeName().toLowerCase().contains( "poi" ) )
            {
                this.kind = 2;
            }
            else if ( pointElement.getNodeName().toLowerCase().contains( "adresse" ) )
            {
                this.kind = 1;
            }
            else if ( pointElement.getNodeName().toLowerCase().contains( "strassehausnummer" ) )
            {
                this.kind = 1;
            }
            if ( pointElement.getNodeName().compareTo( "koordinaten" ) == 0 )
            {
                // x becomes the longitude and y the latitude; other children are ignored and no
                // altitude is set.
                this.location = new Location( "network" );
                NodeList coordsList = pointElement.getChildNodes();
                for ( int j = 0; j < coordsList.getLength(); j++ )
                {
                    if ( coordsList.item( j ).getNodeName().compareTo( "x" ) == 0 )
                    {
                        this.location.setLongitude( Double.parseDouble( coordsList.item( j ).getFirstChild().getNodeValue() ) );
                    }
                    else if ( coordsList.item( j ).getNodeName().compareTo( "y" ) == 0 )
                    {
                        this.location.setLatitude( Double.parseDouble( coordsList.item( j ).getFirstChild().getNodeValue() ) );
                    }
                }
            }
        }
    }

    public void setDescription( String desc )
    {
        this.label = desc;
    }

    @Override
    public String getLabel()
    {
        return this.label;
    }

    public boolean isOrtType()
    {
        // True only for type 3, the type the current-position constructor assigns.
        return this.kind == 3;
    }

    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append( "Ort: " ).append( this.city );
        sb.append( ", Point: " ).append( this.street );
        sb.append( ", NrUniversal: " ).append( this.code );
        sb.append( ", Typ: " ).append( this.kind );
        sb.append( ", PV: " ).append( this.pvNumber );
        // The Id entry shows radius, which holds the database id read by the Cursor constructor.
        sb.append( ", Id: " ).append( this.radius );
        sb.append( ", Location: " ).append( this.location );
        sb.append( ", ExtId: " ).append( this.note );
        return sb.toString();
    }

    public String getOrt()
    {
        return this.city;
    }

    public void setOrt( String ort )
    {
        this.city = ort;
    }

    public int getType()
    {
        return this.kind;
    }

    public void setType( int type )
    {
        this.kind = type;
    }

    public int getUsage()
    {
        return this.usage;
    }

    public void setUsage( int usage )
    {
        this.usage = usage;
    }

    /**
     * Erzeugt eine flache Kopie des Place2s ueber clone().
     *
     * @return die Kopie oder null, falls das Klonen fehlschlaegt
     */
    public Place2 duplicate()
    {
        Place2 item = null;
        try
        {
            // clone makes a shallow copy, so the copy shares mutable references such as the
            // Location with the original; if cloning throws, null is returned.
            item = ( Place2 )this.clone();
        }
        catch ( Exception e )
        {
        }
        return item;
    }

    @Override
    @SneakyThrows
    protected Object clone()
    {
        // SneakyThrows rethrows any checked exception from super.clone without declaring it;
        // duplicate catches it.
        return super.clone();
    }
}
